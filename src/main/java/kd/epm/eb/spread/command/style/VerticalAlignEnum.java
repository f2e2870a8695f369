/*
 * Lists the three vertical alignments with the integer indexes that CellStyleInfo.setVa stores, 0
 * to 2, each paired with a multi-language label.
 */
package kd.epm.eb.spread.command.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum VerticalAlignEnum {
	//垂直居上
	TOP(0,getTop()),
	//垂直居中
	Center(1,getCenter()),
	//垂直居下
	BOTTOM(2, getBottom());
	
	private int index;
	private MultiLangEnumBridge name;
	private VerticalAlignEnum(int index, MultiLangEnumBridge name) {
		this.index = index;
		this.name = name;
	}
	public int getIndex() {
		return index;
	}
	/**
	 * Resolves the label through the bridge on every call rather than keeping the loaded text.
	 */
	public String getName() {
		return name.loadKDString();
	}
	private static MultiLangEnumBridge getTop(){
		return new MultiLangEnumBridge("垂直居上",
		        "VerticalAlignEnum_0","epm-eb-spread");
	}

	private static MultiLangEnumBridge getCenter(){
		return new  MultiLangEnumBridge("垂直居中",
		        "VerticalAlignEnum_1","epm-eb-spread");
	}
	
	private static MultiLangEnumBridge getBottom(){
		return new  MultiLangEnumBridge("垂直居下",
		        "VerticalAlignEnum_2","epm-eb-spread");
	}
	
}
