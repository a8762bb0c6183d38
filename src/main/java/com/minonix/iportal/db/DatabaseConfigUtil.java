/*
 * Run as a desktop program: main calls OrmLiteConfigUtil.writeConfigFile to write the ORMLite
 * table configuration file that DBHelper later loads as R.raw.ormlite_config.
 */
package com.minonix.iportal.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws SQLException, IOException {
		writeConfigFile(new File("E://AndroidiPortal1.1.0.4//02src//AndroidiPortal1.1.0.4//android//app//src//main//res//raw//ormlite_config.txt"));
	}
}
