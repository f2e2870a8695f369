/*
 * Lists the three horizontal alignments with the integer indexes that CellStyleInfo.setHa stores,
 * 0 to 2, each paired with a multi-language label.
 */
package kd.epm.eb.spread.command.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum HorizontalAlignEnum {
	//水平居左
	LEFT(0,getLeaf()),
	//垂直居中
	Center(1,getCenter()),
	//水平居右
	RIGHT(2,getRight());
	
	private int index;
	private  MultiLangEnumBridge name;
	private HorizontalAlignEnum(int index, MultiLangEnumBridge name) {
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
	
	private static MultiLangEnumBridge getLeaf(){
		return new MultiLangEnumBridge("水平居左",
		        "HorizontalAlignEnum_0","epm-eb-spread");
	}

	private static MultiLangEnumBridge getCenter(){
		return new MultiLangEnumBridge("垂直居中",
		        "HorizontalAlignEnum_1","epm-eb-spread");
	}
	
	private static MultiLangEnumBridge getRight(){
		return new  MultiLangEnumBridge("水平居右",
		        "HorizontalAlignEnum_2","epm-eb-spread");
	}
}
