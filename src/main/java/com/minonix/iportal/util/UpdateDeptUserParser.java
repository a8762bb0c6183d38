/*
 * Streams a JSON response through json-simple's ContentHandler callbacks and turns it into
 * department, user and department-user lists for create, update and delete. startArray picks the
 * current data set from the key that opens an "orgs" or "users" array, startObject creates the
 * record being filled, primitive copies each field into it, and endObject files the finished
 * record by its operator code. Top-level keys such as status, reason, version, count, top and
 * needclear are read into public fields whatever array is active. Every boolean callback returns
 * false, which tells the json-simple parser to pause after it, so the caller keeps resuming the
 * parse until isEnd() is true.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

public class UpdateDeptUserParser implements ContentHandler {
	

	// operator类型
	public static int Operator_Create = 0;
	public static int Operator_Update = 1;
	public static int Operator_Delete = 2;

	/**
	 * Set when the document ends, when status is "0" or when a reason arrives; read through
	 * isEnd().
	 */
	private boolean end = false;
	private boolean isError = false;
	/**
	 * Last primitive value seen; startObject also reads it for the needclear case.
	 */
	private Object value = "";
	/**
	 * Name of the object entry being read, set by startObjectEntry and cleared when an object
	 * closes.
	 */
	private String key = "";
	/**
	 * Which array is being read: "orgs", "users" or empty before either appears; it selects what
	 * startObject builds and how primitive and endObject treat fields.
	 */
	private String dataSet = "";
	public String ouVersion = "";
	public String permissions = "";
	public int count = 0;
	public String errorMsg = "";
	public String topOrgs;
	/**
	 * Results: departments and users to create or update, association rows, and ids to delete,
	 * each filled as a record object closes.
	 */
	public ArrayList<Department> newDepartmentList = new ArrayList<Department>();
	public ArrayList<DepartmentUser> newDeptUserList = new ArrayList<DepartmentUser>();
	public ArrayList<User> newUserList = new ArrayList<User>();
	public ArrayList<Department> updateDepartmentList = new ArrayList<Department>();
	public ArrayList<User> updateUserList = new ArrayList<User>();
	public List<Long> delDeptList = new ArrayList<Long>();
	public List<Long> delUserList = new ArrayList<Long>();

	public boolean needclear = false;

	/**
	 * Records under construction; each is created in startObject and set back to null once
	 * endObject has filed it.
	 */
	private Department dept;
	private User user;
	private DepartmentUser deptUser;

	public UpdateDeptUserParser() {
	}

	public boolean isEnd() {
		return end;
	}

	public boolean isError() {
		return isError;
	}

	@Override
	public boolean endArray() throws ParseException, IOException {
		// Any array that closes while a set is active swaps "orgs" and "users"; with no active set
		// nothing changes.
		if (dataSet.equals("orgs"))
			dataSet = "users";
		else if (dataSet.equals("users"))
			dataSet = "orgs";
		return false;
	}

	@Override
	public void endJSON() throws ParseException, IOException {
		end = true;
		processData();
		return;
	}

	@Override
	public boolean endObject() throws ParseException, IOException {

		if (dataSet.equals("orgs")) { // orgs
			// Setting dept to null afterwards keeps a later closing brace in the same set from
			// filing the same record again.
			if (dept != null) {
				// Create and update keep the whole record, delete keeps only its id; contains
				// skips a record or id already listed, and any other operator value is dropped.
				if (dept.getOperator() == Operator_Create) {
					if (!newDepartmentList.contains(dept))
						newDepartmentList.add(dept);
				} else if (dept.getOperator() == Operator_Update) {
					if (!updateDepartmentList.contains(dept))
						updateDepartmentList.add(dept);
				} else if (dept.getOperator() == Operator_Delete) {
					if (!delDeptList.contains(dept.getId()))
						delDeptList.add(dept.getId());
				}

				this.dept = null;
			}
		} else if (dataSet.equals("users") && user != null) { // users
			// Each id in the comma list becomes its own association row with the user's sort, mtc
			// and mtn; for example "12,,15" yields rows for departments 12 and 15, the empty piece
			// is skipped, and a piece that is not a plain number makes Long.parseLong throw.
			if (user.getOrgIds() != null) { // 有orgIds
				String[] arrs = user.getOrgIds().split(",");
				for (int i = 0; i < arrs.length; i++) {
					if (arrs[i] == null || arrs[i].length() == 0)
						continue;
					// 每个部门对应一条独立的关联记录
					if (deptUser == null)
						deptUser = new DepartmentUser();
					deptUser.setDeptId(Long.parseLong(arrs[i]));
					deptUser.setUserId(user.getId());
					deptUser.setSort(user.getSort());

					deptUser.setMtc(user.getMtc());
					deptUser.setMtn(user.getMtn());

					newDeptUserList.add(deptUser);
					deptUser = null;
				}
			} else { // 用单独的OrgId
				// Without orgIds the association uses the single orgId and the DepartmentUser that
				// startObject created for this user.
				deptUser.setDeptId(user.getOrgId());
				deptUser.setUserId(user.getId());
				deptUser.setSort(user.getSort());
				deptUser.setMtc(user.getMtc());
				deptUser.setMtn(user.getMtn());
				newDeptUserList.add(deptUser);
				deptUser = null;
			}

			// Association rows were added above whatever the operator; here the user itself goes
			// to the create or update list, or only its id to the delete list.
			if (user.getOperator() == Operator_Create) {
				if (!newUserList.contains(user))
					newUserList.add(user);
			} else if (user.getOperator() == Operator_Update) {
				if (!updateUserList.contains(user))
					updateUserList.add(user);
			} else if (user.getOperator() == Operator_Delete) {
				if (!delUserList.contains(user.getId()))
					delUserList.add(user.getId());
			}
			deptUser = null;
			this.user = null;
		}
		// Clearing the key stops a primitive that follows this object from being read as the
		// closed object's last field.
		key = "";
		return false;
	}
	
	@Override
	public boolean primitive(Object value) throws ParseException, IOException {
		this.value = value;
		
		// Only the string "0" matches here, and errorMsg then holds that status text itself; a
		// numeric 0 arrives as a Long and does not match.
		if (key.equals("status")) {
			if (this.value.equals("0")) {
				end = true;
				isError = true;
				errorMsg = (String) value;
			}
		} else if (key.equals("reason")) {
			errorMsg = (String) value;
			isError = true;
			end = true;
		} else if (key.equals("permissions")) {
			permissions = (String) value;
		} else if (key.equals("version")) {
			ouVersion = (String) this.value;
		} else if (key.equals("count")) {
			// Goes through toString, so Long 25 and "25" both give 25.
			count = Integer.parseInt(this.value.toString());
		} else if (key.equals("top")) {
			topOrgs = (String) this.value;
		}else if (key.equals("needclear")){
			// Accepts a boolean, or a number or string where only 1 means true.
			if(this.value instanceof Boolean){
				needclear = (Boolean) this.value;
			} else {
				needclear = Integer.parseInt(this.value.toString()) == 1;
			}
		}

		// Fields are mapped only inside a record object; primitives outside one are ignored
		// because dept or user is null.
		if (dataSet.equals("orgs")) { // orgs
			if (dept == null)
				return false;
			if (key.equals("id")) {
				// Ids may come as JSON numbers (Long) or strings; an empty string maps to 0, and
				// other types leave the id unchanged.
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					dept.setId(a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					if (str.equals(""))
						str = "0";
					dept.setId(Long.parseLong(str));
				}
			} else if (key.equals("parentId")) {
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					dept.setParentDeptId(a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					if (str.equals(""))
						str = "0";
					dept.setParentDeptId(Long.parseLong(str));
				}
			} else if (key.equals("name")) {
				dept.setName((String) this.value);
			} else if (key.equals("path")) {
				dept.setPath((String) this.value);
			} else if (key.equals("sort")) {
				// The string concatenation lets both Long 4 and "4" parse to 4.
				dept.setSort(Integer.parseInt("" + this.value));
			}
			else if (key.equals("operator")) {
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					dept.setOperator((int) a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					if (str.equals(""))
						str = "0";
					dept.setOperator(Integer.parseInt(str));
				}
			}

		} else if (dataSet.equals("users")) { // users
			if (user == null)
				return false;
			if (key.equals("id")) {
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					user.setId(a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					if (str.equals(""))
						str = "0";
					user.setId(Long.parseLong(str));
				}
			} else if (key.equals("userName")) {
				user.setUserName((String) this.value);
			} else if (key.equals("headUrl")) {
				user.setIconUrl((String) this.value);
			} else if (key.equals("Phone")) {
				user.setMobilePhone((String) this.value);
			} else if (key.equals("remark")) {
				user.setRemark((String) this.value);
			} else if (key.equals("Gender")) {
				user.setSex((String) this.value);
			} else if (key.equals("ContactTel")) {
				user.setTelephone((String) this.value);
			} else if (key.equals("Field21")) {
				user.setDormitoryAddr((String) this.value);
			} else if (key.equals("hasPhoto")) {
				// hasPhoto must be a string; "1" is true, anything else false.
				user.setHasPhoto(((String) this.value).equals("1"));
			} else if (key.equals("operator")) {
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					user.setOperator((int) a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					if (str.equals(""))
						str = "0";
					user.setOperator(Integer.parseInt(str));
				}

			} else if (key.equals("orgId")) {
				// Unlike id, an empty orgId string is not mapped to 0, so Long.parseLong throws on
				// it.
				if (this.value instanceof Long) {
					long a = ((Long) this.value).longValue();
					user.setOrgId(a);
				} else if ((this.value instanceof String)) {
					String str = (String) this.value;
					user.setOrgId(Long.parseLong(str));
				}

			} else if (key.equals("pinyin")) {
				user.setPinyin((String) this.value);
			} else if (key.equals("Email")) {
				user.setEmail((String) this.value);
			} else if (key.equals("loginName")) {
				user.setLoginName((String) this.value);
			} else if (key.equals("Field4")) {
				user.setField4((String) this.value);
			} else if (key.equals("isActivated")) {
				// Concatenating to a string first lets both 1 and "1" mean true.
				user.setActivated(("" + this.value).equals("1"));
			} else if (key.equals("Field18")) {
				user.setDormitoryTel((String) this.value);
			} else if (key.equals("sort")) {
				user.setSort(Integer.parseInt("" + this.value));
			} else if (key.equals("mtc")) {
				user.setMtc((String) this.value);
			} else if (key.equals("mtn")) {
				user.setMtn((String) this.value);
			}else if (key.equals("orgIds")) {
				String userOrgids = ((String) this.value);
				user.setOrgIds(userOrgids);
			}
		}
		return false;
	}

	@Override
	public boolean startArray() throws ParseException, IOException {
		// Only arrays opened under the orgs or users keys choose a data set; others leave it as
		// is.
		if (key.equals("orgs"))
			dataSet = "orgs";
		else if (key.equals("users"))
			dataSet = "users";
		return false;
	}

	@Override
	public void startJSON() throws ParseException, IOException {
	}

	@Override
	public boolean startObject() throws ParseException, IOException {
		// Objects inside the active data set start a new record; a users object also gets a fresh
		// DepartmentUser for the single orgId case.
		if (dataSet.equals("orgs")) {
			dept = new Department();
		} else if (dataSet.equals("users")) {
			user = new User();
			deptUser = new DepartmentUser();
		}else if (key.equals("needclear")){
			if(value instanceof Boolean){
				needclear = (Boolean) value;
			} else if(value instanceof Integer) {
				needclear = ((Integer)value).intValue()==1;
			}
		}
		return false;
	}

	@Override
	public boolean startObjectEntry(String k) throws ParseException, IOException {
		// Both return paths give false, so the key result gets no special handling.
		this.key = k;
		if (key.equals("result"))
			return false;
		return false;
	}

	@Override
	public boolean endObjectEntry() throws ParseException, IOException {
		return false;
	}

	/**
	 * Called by endJSON after the end flag is set; its body is empty.
	 */
	public void processData() {

	}
}
