package com.minonix.iportal.view;

/**
 * Item and bottom-button callbacks for list dialogs.
 */
public abstract  class  MyItemDialogListener{
	/**
	 * 为item设置点击后的执行方法
	 * @param avatarId
	 * @param which
	 */
	public abstract void onItemClick(String avatarId,int which);
	
	/**
	 * 为底部按钮设置点击后的执行方法，默认不执行
	 */
	public void onBottomBtnClick(){};
}
