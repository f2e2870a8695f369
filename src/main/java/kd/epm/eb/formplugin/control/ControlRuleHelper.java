/*
 * Supports the budget control-rule forms with stateless static helpers that share only the
 * constant select lists and a logger. getAllotorgList turns allotted-organisation rows into string
 * maps, preferring a view's values over the base organisation's. generateEntitys joins account and
 * dimension entry rows on their shared id into DimEntity objects, and judgeRepeat scans those
 * objects for duplicates by comparing their toString output. The remaining helpers build
 * control-type captions and combo items, encode and test comma-separated dimension-id strings, and
 * decide whether two effective-date ranges overlap.
 */
package kd.epm.eb.formplugin.control;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RuleControlTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControlRuleHelper {

	//控制规则主表字段
	protected final static String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,isfreetype";
	/**
	 * MAIN_FIELDS is spliced into the middle of this list, so a field added there is selected here
	 * too; the dimension part covers slots 1 through 7, each with id and name, plus the seven
	 * dimension-id columns.
	 */
	public final static String MAIN_SELECTFIELDS = "id,bussmodel,model,group,group.groupname,group.groupseq,"+ControlRuleHelper.MAIN_FIELDS+",effectivedate,invaliddate,illustrate,accounts.account.id,accounts.account.name,accounts.account.number,dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";
	//科目字段
	protected final static String ACCOUNT_SELECTFIELDS = "id,account.id,account.number,account.name";

	//用户自定义维度字段
	public final static String DIM_FIELDS = "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7";
	/**
	 * generateEntitys builds its read keys as "userdefined"+i+".id", ".name", ".number" and
	 * "userdefineddimid"+i, so every key it reads must appear here under exactly that name for
	 * slots 1 through 7.
	 */
	public final static String DIM_SELECTFIELDS = "id,userdefined1.id,userdefined1.number,userdefined1.name,userdefined2.id,userdefined2.number,userdefined2.name,userdefined3.id,userdefined3.number,userdefined3.name,userdefined4.id,userdefined4.number,userdefined4.name,userdefined5.id,userdefined5.number,userdefined5.name,userdefined6.id,userdefined6.number,userdefined6.name,userdefined7.id,userdefined7.number,userdefined7.name,userdefineddimid1,userdefineddimid2,userdefineddimid3,userdefineddimid4,userdefineddimid5,userdefineddimid6,userdefineddimid7";
	//分配组织字段
	private final static String ORG_SELECTFIELDS = "allotedorg.id as dimid,allotedorg.name as dimname,allotedorg.number as dimnumber,controlrulemainid,id,allotedorgview.id as viewid ,allotedorgview.name as viewname,allotedorgview.number as viewnumber";
	//组字段
	protected final static String GROUP_SELECTFIELDS = "id,groupname,groupseq";
	//维度匹配规则字段
	public final static String DIM_MATE_RULE_SELECTFIELDS = "model,entryentity.subentryentity.bussmodel,entryentity.subentryentity.number,entryentity.subentryentity.userdefineddimid1,entryentity.subentryentity.userdefineddimid2,entryentity.subentryentity.userdefineddimid3,entryentity.subentryentity.userdefineddimid4,entryentity.subentryentity.userdefineddimid5,entryentity.subentryentity.userdefineddimid6,entryentity.subentryentity.userdefined1field,entryentity.subentryentity.userdefined2field,entryentity.subentryentity.userdefined3field,entryentity.subentryentity.userdefined4field,entryentity.subentryentity.userdefined5field,entryentity.subentryentity.userdefined6field";
	
	//最大用户自定义维度个数
	public static final int MAX_USER_DEFINED_DIM_NUMBER = 6;

	/**
	 * Shared by generateEntitys and dateOverlap, which log their caught exceptions here instead of
	 * rethrowing them.
	 */
	private static Log log = LogFactory.getLog(ControlRuleHelper.class);

	//获取已分配组织列表 
	public static List<Map<String,String>> getAllotorgList(QFilter[] filters){
		// The select list aliases the organisation columns as dimid/dimname/dimnumber and the view
		// columns as viewid/viewname/viewnumber, and the loop below reads them by these aliases.
		DynamicObjectCollection docs = QueryServiceHelper.query("eb_ocntrolrule_allotorg",ControlRuleHelper.ORG_SELECTFIELDS,filters);
		// Sized to the row count, but a row with neither a usable view nor an organisation name is
		// skipped, so the result can be shorter than the query result.
		List<Map<String,String>> collections = new ArrayList<>(docs.size());
		// Each row gets its own map, so the maps added to the list never share entries.
		docs.stream().forEach(doc->{
			Map<String ,String> map = new HashMap<>(16);
			map.put("controlrulemainid", doc.getString("controlrulemainid"));
			map.put("id", doc.getString("id"));
			//先取视图中数据，如果没有再取基础资料
			if(StringUtils.isNotEmpty(doc.getString("viewname")) && !"0".equals(doc.getString("viewid"))) {
				// Chosen only when the view name is non-empty and the view id is not the string
				// "0"; for example, a row with viewid "0" and a view name still falls through to
				// the organisation branch. isView "1" marks view-sourced values.
				map.put("orgId", doc.getString("viewid"));
				map.put("orgName", doc.getString("viewname"));
				map.put("orgNumber", doc.getString("viewnumber"));
				map.put("isView","1");
				collections.add(map);
			}else if(StringUtils.isNotEmpty(doc.getString("dimname"))){
				// Fallback used only when the organisation name is non-empty; a row that fails
				// both tests adds nothing to the list.
				map.put("orgId", doc.getString("dimid"));
				map.put("orgName", doc.getString("dimname"));
				map.put("orgNumber", doc.getString("dimnumber"));
				map.put("isView","0");
				collections.add(map);
			}
		});
		return collections;
	}
	
	/**
	 * Loads account entries and dimension entries with the same id filter and pairs them on equal
	 * id, producing one DimEntity per matching pair, in account order and then dimension order.
	 * Slots are filled by reflection, and only when the id is above zero or the text is not blank,
	 * so an absent dimension leaves its fields null.
	 */
	@SuppressWarnings("rawtypes")
	public static List<DimEntity> generateEntitys(Long[] idArr) {
		
		// One filter serves both queries, so idArr holds entry ids that the account and dimension
		// entities share, and the join below relies on that.
		QFilter qfAccount = new QFilter("id", "in", idArr);
		//查找规则科目信息
		DynamicObjectCollection accounts = QueryServiceHelper.query("eb_bgcontrolruleaccount", ControlRuleHelper.ACCOUNT_SELECTFIELDS, new QFilter[] { qfAccount});

		//查找规则维度信息
		DynamicObjectCollection dims = QueryServiceHelper.query("eb_bgcontrolruledefineds", ControlRuleHelper.DIM_SELECTFIELDS, new QFilter[] { qfAccount});
		
		//拼装数据
		List<DimEntity> docs = new ArrayList<>(16);
		// Nested-loop join: every account row is compared with every dimension row, so an id
		// present in only one of the two results yields no entity.
		for (DynamicObject account : accounts) {
			for (DynamicObject dim : dims) {
				//相同分录合并
				if(account.getLong("id")==dim.getLong("id")) {
					DimEntity doc = new DimEntity();
					doc.setId(account.getLong("id"));
					doc.setAccountid(account.getLong("account.id"));
					doc.setAccountname(account.getString("account.name"));
					doc.setAccountnumber(account.getString("account.number"));
					
					//userdefinedid、userdefinedname、userdefinednumber、userdefineddimid 循环赋值
					Class clazz = doc.getClass();
					// Declared methods include every getter and setter of DimEntity; the name
					// checks below keep only the matching setter for each slot.
					Method[] methods = clazz.getDeclaredMethods();
					// Runs i from 1 to MAX_USER_DEFINED_DIM_NUMBER+1, that is 1 through 7, which
					// matches the seven slots in DimEntity and in DIM_SELECTFIELDS.
					for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUMBER+1; i++) {
						// Each declared method is tested against all four setter names for slot i,
						// so one pass over the methods can set up to four fields of that slot.
						for (Method method : methods) {
							try {
								//反射使用相应的setter方法
								if(dim.getLong("userdefined"+i+".id")>0 && method.getName().contains("setUserdefinedid" + i)) {
									// The long value is boxed to Long for the setter; a zero or
									// negative id is never written, so that slot's id stays null
									// and prints as "null" in toString.
									method.invoke(doc, dim.getLong("userdefined"+i+".id"));
								}
								if(StringUtils.isNotBlank(dim.getString("userdefined"+i+".name")) && method.getName().contains("setUserdefinedname" + i )) {
									method.invoke(doc, dim.getString("userdefined"+i+".name"));
								}
								if(StringUtils.isNotBlank(dim.getString("userdefined"+i+".number")) && method.getName().contains("setUserdefinednumber" + i )) {
									method.invoke(doc, dim.getString("userdefined"+i+".number"));
								}
								// The dimension id is written under the same rule as the member
								// id: values of zero or below leave the field null.
								if(dim.getLong("userdefineddimid"+i)>0 && method.getName().contains("setUserdefineddimid" + i)) {
									method.invoke(doc, dim.getLong("userdefineddimid"+i));
								}
							} catch (Exception e) {
								// A failed read or invoke is only logged and the loop goes on, so
								// the entity is still added with that slot unset.
								log.error(e.getMessage());
							}
						}
					}
					// Added inside the inner loop, so two dimension rows with the same id as one
					// account row would produce two entities.
					docs.add(doc);
				}
			}
		}
		
		return docs;
	}
	

	/**
	 * 判断 entity 是否重复
	 */
	public static boolean judgeRepeat(List<DimEntity> docs) {
		// Compares every pair with i < j. A pair counts as repeated only when the ids differ and
		// the toString outputs match, which covers accountid and userdefinedid1-7 only, not names,
		// numbers or dimension ids. Example: entries 1 and 2, both with account 100,
		// userdefinedid1 5 and the other slots null, give true; two entities with equal ids never
		// count.
		boolean isRepeat = false;
		for (int i = 0; i < docs.size(); i++) {
			DimEntity entity1 = docs.get(i);
			for (int j = i+1; j < docs.size(); j++) {
				DimEntity entity2 = docs.get(j);
				//不比较本身
				if( !entity1.getId().equals( entity2.getId() ) ) {
					if(entity1.toString().equals( entity2.toString() ) ) {
						isRepeat = true;
						// Leaves only the inner loop; the outer loop keeps running, but once set
						// to true the result cannot change back.
						break;
					}
				}
			}
		}
		return isRepeat;
	}

	/**
	 * 获取列表值
	 */
	public static String[] getControlStr() {
		// Five localised captions in a fixed order, each looked up by its key ControlRuleHelper_0
		// to _4 in the epm-eb-formplugin resource project.
		String[] strs = {ResManager.loadKDString("按月控制", "ControlRuleHelper_0",
				"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("按季控制", "ControlRuleHelper_1",
				"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("年度总量", "ControlRuleHelper_2",
				"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("按月累计", "ControlRuleHelper_3",
				"epm-eb-formplugin", new Object[0]), ResManager.loadKDString("按季累计", "ControlRuleHelper_4",
				"epm-eb-formplugin", new Object[0])};
		return strs;
	}

	/**
	 * 获取下拉框数据
	 * @param  removeNums 移除的 id
	 */
	public static List<ComboItem> createControlTypeList(List<String> removeNums) {
		
		// Items follow the declaration order of RuleControlTypeEnum; removeNums must not be null,
		// and an empty list keeps every type.
		List<ComboItem> items = new ArrayList<>(16);
		for (RuleControlTypeEnum ruleControlTypeEnum : RuleControlTypeEnum.values()) {
			// List.contains uses equals, so an entry is removed only when it equals the enum's
			// index value with the same type and content.
			if(!removeNums.contains(ruleControlTypeEnum.getIndex())) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(ruleControlTypeEnum.getName()));
				item.setValue(ruleControlTypeEnum.getIndex());
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Holds one control-rule entry: an account plus seven user-defined slots, each with member id,
	 * name, number and dimension id; id is the entry id that generateEntitys copies from the
	 * joined rows and that judgeRepeat uses to skip self-comparison.
	 */
	public static class DimEntity{
		private Long accountid;
		private Long userdefinedid1;
		private Long userdefinedid2;
		private Long userdefinedid3;
		private Long userdefinedid4;
		private Long userdefinedid5;
		private Long userdefinedid6;
		private Long userdefinedid7;
		
		// 科目+成员 编码|名称
		private String accountname;
		private String accountnumber;
		private String userdefinedname1;
		private String userdefinedname2;
		private String userdefinedname3;
		private String userdefinedname4;
		private String userdefinedname5;
		private String userdefinedname6;
		private String userdefinedname7;
		
		//维度id
		private Long userdefineddimid1;
		private Long userdefineddimid2;
		private Long userdefineddimid3;
		private Long userdefineddimid4;
		private Long userdefineddimid5;
		private Long userdefineddimid6;
		private Long userdefineddimid7;
		
		//维度 编码
		private String userdefinednumber1;
		private String userdefinednumber2;
		private String userdefinednumber3;
		private String userdefinednumber4;
		private String userdefinednumber5;
		private String userdefinednumber6;
		private String userdefinednumber7;
		
		//id值 如果用set设置 每行值能保持不同
		private Long id;
		
		/**
		 * generateEntitys uses this constructor and then fills fields through setters, including
		 * the reflective slot setters.
		 */
		public DimEntity() {
			super();
		}

		/**
		 * Sets every field except id and accountnumber, which stay null until their setters are
		 * called.
		 */
		public DimEntity(Long accountid, Long userdefinedid1, Long userdefinedid2, Long userdefinedid3,
				Long userdefinedid4, Long userdefinedid5, Long userdefinedid6, Long userdefinedid7, String accountname,
				String userdefinedname1, String userdefinedname2, String userdefinedname3, String userdefinedname4, String userdefinedname5,
				String userdefinedname6, String userdefinedname7, Long userdefineddimid1, Long userdefineddimid2, Long userdefineddimid3, Long userdefineddimid4,
				Long userdefineddimid5, Long userdefineddimid6, Long userdefineddimid7, String userdefinednumber1, String userdefinednumber2, String userdefinednumber3,
				String userdefinednumber4,String userdefinednumber5,String userdefinednumber6,String userdefinednumber7) {
			super();
			this.accountid = accountid;
			this.userdefinedid1 = userdefinedid1;
			this.userdefinedid2 = userdefinedid2;
			this.userdefinedid3 = userdefinedid3;
			this.userdefinedid4 = userdefinedid4;
			this.userdefinedid5 = userdefinedid5;
			this.userdefinedid6 = userdefinedid6;
			this.userdefinedid7 = userdefinedid7;
			this.accountname = accountname;
			this.userdefinedname1 = userdefinedname1;
			this.userdefinedname2 = userdefinedname2;
			this.userdefinedname3 = userdefinedname3;
			this.userdefinedname4 = userdefinedname4;
			this.userdefinedname5 = userdefinedname5;
			this.userdefinedname6 = userdefinedname6;
			this.userdefinedname7 = userdefinedname7;
			this.userdefineddimid1 = userdefineddimid1;
			this.userdefineddimid2 = userdefineddimid2;
			this.userdefineddimid3 = userdefineddimid3;
			this.userdefineddimid4 = userdefineddimid4;
			this.userdefineddimid5 = userdefineddimid5;
			this.userdefineddimid6 = userdefineddimid6;
			this.userdefineddimid7 = userdefineddimid7;
			this.userdefinednumber1 = userdefinednumber1;
			this.userdefinednumber2 = userdefinednumber2;
			this.userdefinednumber3 = userdefinednumber3;
			this.userdefinednumber4 = userdefinednumber4;
			this.userdefinednumber5 = userdefinednumber5;
			this.userdefinednumber6 = userdefinednumber6;
			this.userdefinednumber7 = userdefinednumber7;
		}
		
		public Long getAccountid() {
			return accountid;
		}

		public void setAccountid(Long accountid) {
			this.accountid = accountid;
		}

		public Long getUserdefinedid1() {
			return userdefinedid1;
		}

		public void setUserdefinedid1(Long userdefinedid1) {
			this.userdefinedid1 = userdefinedid1;
		}

		public Long getUserdefinedid2() {
			return userdefinedid2;
		}

		public void setUserdefinedid2(Long userdefinedid2) {
			this.userdefinedid2 = userdefinedid2;
		}

		public Long getUserdefinedid3() {
			return userdefinedid3;
		}

		public void setUserdefinedid3(Long userdefinedid3) {
			this.userdefinedid3 = userdefinedid3;
		}
		
		public Long getUserdefinedid4() {
			return userdefinedid4;
		}

		public void setUserdefinedid4(Long userdefinedid4) {
			this.userdefinedid4 = userdefinedid4;
		}
		
		public Long getUserdefinedid5() {
			return userdefinedid5;
		}

		public void setUserdefinedid5(Long userdefinedid5) {
			this.userdefinedid5 = userdefinedid5;
		}

		public Long getUserdefinedid6() {
			return userdefinedid6;
		}

		public void setUserdefinedid6(Long userdefinedid6) {
			this.userdefinedid6 = userdefinedid6;
		}

		public Long getUserdefinedid7() {
			return userdefinedid7;
		}

		public void setUserdefinedid7(Long userdefinedid7) {
			this.userdefinedid7 = userdefinedid7;
		}

		public String getAccountname() {
			return accountname;
		}

		public void setAccountname(String accountname) {
			this.accountname = accountname;
		}

		public String getUserdefinedname1() {
			return userdefinedname1;
		}

		public void setUserdefinedname1(String userdefinedname1) {
			this.userdefinedname1 = userdefinedname1;
		}

		public String getUserdefinedname2() {
			return userdefinedname2;
		}

		public void setUserdefinedname2(String userdefinedname2) {
			this.userdefinedname2 = userdefinedname2;
		}

		public String getUserdefinedname3() {
			return userdefinedname3;
		}

		public void setUserdefinedname3(String userdefinedname3) {
			this.userdefinedname3 = userdefinedname3;
		}
		
		public String getUserdefinedname4() {
			return userdefinedname4;
		}

		public void setUserdefinedname4(String userdefinedname4) {
			this.userdefinedname4 = userdefinedname4;
		}
		
		public String getUserdefinedname5() {
			return userdefinedname5;
		}

		public void setUserdefinedname5(String userdefinedname5) {
			this.userdefinedname5 = userdefinedname5;
		}

		public String getUserdefinedname6() {
			return userdefinedname6;
		}

		public void setUserdefinedname6(String userdefinedname6) {
			this.userdefinedname6 = userdefinedname6;
		}

		public String getUserdefinedname7() {
			return userdefinedname7;
		}

		public void setUserdefinedname7(String userdefinedname7) {
			this.userdefinedname7 = userdefinedname7;
		}

		public Long getUserdefineddimid1() {
			return userdefineddimid1;
		}

		public void setUserdefineddimid1(Long userdefineddimid1) {
			this.userdefineddimid1 = userdefineddimid1;
		}

		public Long getUserdefineddimid2() {
			return userdefineddimid2;
		}

		public void setUserdefineddimid2(Long userdefineddimid2) {
			this.userdefineddimid2 = userdefineddimid2;
		}

		public Long getUserdefineddimid3() {
			return userdefineddimid3;
		}

		public void setUserdefineddimid3(Long userdefineddimid3) {
			this.userdefineddimid3 = userdefineddimid3;
		}

		public Long getUserdefineddimid4() {
			return userdefineddimid4;
		}

		public void setUserdefineddimid4(Long userdefineddimid4) {
			this.userdefineddimid4 = userdefineddimid4;
		}

		public Long getUserdefineddimid5() {
			return userdefineddimid5;
		}

		public void setUserdefineddimid5(Long userdefineddimid5) {
			this.userdefineddimid5 = userdefineddimid5;
		}

		public Long getUserdefineddimid6() {
			return userdefineddimid6;
		}

		public void setUserdefineddimid6(Long userdefineddimid6) {
			this.userdefineddimid6 = userdefineddimid6;
		}

		public Long getUserdefineddimid7() {
			return userdefineddimid7;
		}

		public void setUserdefineddimid7(Long userdefineddimid7) {
			this.userdefineddimid7 = userdefineddimid7;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getId() {
			return id;
		}

		public String getAccountnumber() {
			return accountnumber;
		}

		public void setAccountnumber(String accountnumber) {
			this.accountnumber = accountnumber;
		}

		public String getUserdefinednumber1() {
			return userdefinednumber1;
		}

		public void setUserdefinednumber1(String userdefinednumber1) {
			this.userdefinednumber1 = userdefinednumber1;
		}

		public String getUserdefinednumber2() {
			return userdefinednumber2;
		}

		public void setUserdefinednumber2(String userdefinednumber2) {
			this.userdefinednumber2 = userdefinednumber2;
		}

		public String getUserdefinednumber3() {
			return userdefinednumber3;
		}

		public void setUserdefinednumber3(String userdefinednumber3) {
			this.userdefinednumber3 = userdefinednumber3;
		}

		public String getUserdefinednumber4() {
			return userdefinednumber4;
		}

		public void setUserdefinednumber4(String userdefinednumber4) {
			this.userdefinednumber4 = userdefinednumber4;
		}
		
		public String getUserdefinednumber5() {
			return userdefinednumber5;
		}

		public void setUserdefinednumber5(String userdefinednumber5) {
			this.userdefinednumber5 = userdefinednumber5;
		}

		public String getUserdefinednumber6() {
			return userdefinednumber6;
		}

		public void setUserdefinednumber6(String userdefinednumber6) {
			this.userdefinednumber6 = userdefinednumber6;
		}

		public String getUserdefinednumber7() {
			return userdefinednumber7;
		}

		public void setUserdefinednumber7(String userdefinednumber7) {
			this.userdefinednumber7 = userdefinednumber7;
		}

		@Override
		public String toString() {
			// judgeRepeat compares these strings, so adding or removing a field here changes what
			// counts as a duplicate entry; unset slots appear as "null".
			return "DimEntity [accountid=" + accountid + ", userdefinedid1=" + userdefinedid1 + ", userdefinedid2="
					+ userdefinedid2 + ", userdefinedid3=" + userdefinedid3 + ", userdefinedid4=" + userdefinedid4 + ", userdefinedid5=" + userdefinedid5 + ", userdefinedid6=" + userdefinedid6 + ", userdefinedid7=" +
					userdefinedid7 + "]";
		}
		
		
		
	}
	
	/**
	 * 判断科目的维度是否含有用户自定义维度 用于维度组合规则 找到合适的规则数据
	 * @param accountDimStr "规则id，科目id,维度1id,维度2id,维度3id,维度4id,维度5id,维度6id,维度7id"
	 */
	public static boolean containUserdefined(String accountDimStr) {
		// 可能包含了预算模型id和科目id
		if(accountDimStr.indexOf('-') > -1) {
			// Keeps only the text after the first '-', for example "88-0,0,5" becomes "0,0,5",
			// which returns true because of "5".
			accountDimStr = accountDimStr.substring(accountDimStr.indexOf('-') + 1, accountDimStr.length());
		}
		// String.split drops trailing empty strings, so a string ending in a comma, as transToStr
		// produces, does not yield an extra empty token.
		String arr[] = accountDimStr.split(",");
		for (String dim : arr) {
			// Any token that is not exactly "0", including an empty token between two commas or
			// one with spaces, counts as present; for example "0,0,0,0,0,0,0," returns false.
			if( !"0".equals(dim) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 用户自定义维度字符转化 非0值用 1 替代
	 * @param accountDimStr 规则id，科目id,维度1id,维度2id,维度3id,维度4id,维度5id,维度6id,维度7id
	 * @return 非0值为1、0值为0，以逗号分隔
	 */
	public static String getUserdefinedDim(String accountDimStr) {
		// 可能包含了预算模型id和科目id
		if(accountDimStr.indexOf('-') > -1) {
			// Same prefix strip as containUserdefined, so both methods read the same tokens from
			// one input string.
			accountDimStr = accountDimStr.substring(accountDimStr.indexOf('-') + 1, accountDimStr.length());
		}
		
		// Every token, including the last one, is followed by a comma, so the output always ends
		// with ","; for example "5-0,7,0" gives "0,1,0,".
		StringBuilder str = new StringBuilder();
		String arr[] = accountDimStr.split(",");
		for (String dim : arr) {
			// Only the exact text "0" maps to "0"; any other token, even an empty one between
			// commas, maps to "1".
			if( !"0".equals(dim) ) {
				str.append("1");
			}else {
				str.append("0");
			}
			str.append(",");
		}
		return str.toString() ;
	}
	
	/**
	 * 获取维度转化为 维度1id,维度2id,维度3id,维度4id,维度5id,维度6id,维度7id
	 * @param prefix 前缀
	 * @param dims 规则维度集合
	 */
	public static List<String> transToStr(String prefix,DynamicObjectCollection dims) {
		// Each dimension row produces one string: the prefix followed by seven ids, each ending in
		// a comma, in DIM_FIELDS order.
		List<String> list = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder(prefix);
		// DIM_FIELDS lists userdefined1 through userdefined7, so every string holds exactly seven
		// id positions after the prefix.
		String arrs[] = ControlRuleHelper.DIM_FIELDS.split(",");
		for (DynamicObject dim: dims) {
			for (String arr: arrs) {
				// When the field holds a referenced object, its id is read through the ".id" path;
				// otherwise the field value itself is read as a long, so either kind of row gives
				// ids in the same format.
				if( dim.get(arr) instanceof DynamicObject ) {
					sb.append(dim.getLong(arr + ".id")).append(',');
				}else {
					sb.append(dim.getLong(arr)).append(',');
				}
			}
			// For example, prefix "9-" with only slot 2 set to 101 gives "9-0,101,0,0,0,0,0,",
			// which containUserdefined and getUserdefinedDim can split after the dash.
			list.add(sb.toString());
			// The builder is reset to just the prefix so the next row's ids do not follow the
			// previous row's.
			sb.setLength(0);
			sb.append(prefix);
		}
		return list;
	}
	
	/**
	 * 判断新旧生效区间是否重叠
	 * @param newEffectiveDate  新的生效日期
	 * @param newInvalidDate 新的失效日期
	 * @param oldEffectiveDate 老的生效日期
	 * @param oldInvalidDate 老的失效日期
	 */
	public static boolean dateOverlap(String repeatStrDim,SimpleDateFormat sdf, Date newEffectiveDate,Date newInvalidDate, Date oldEffectiveDate, Date oldInvalidDate) {
		try {
			// Each date is formatted and parsed back through sdf, which drops any precision the
			// pattern lacks (a day-only pattern drops the time). A null effective date becomes a
			// fixed early day and a null invalid date a fixed late day, so a missing bound leaves
			// that end open. sdf must be able to parse those literal strings.
			newEffectiveDate = newEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(newEffectiveDate));
			newInvalidDate = newInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(newInvalidDate));
			
			oldEffectiveDate = oldEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(oldEffectiveDate));
			oldInvalidDate = oldInvalidDate == null ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(oldInvalidDate));
			
			// 新生效日期不晚于旧失效日期 且 旧生效日期不晚于新失效日期 即为重叠
			if(newEffectiveDate.compareTo(oldInvalidDate) <= 0 && oldEffectiveDate.compareTo(newInvalidDate) <= 0) {
				// Both ends are inclusive: a new range ending on the same day an old range starts
				// counts as overlapping, while a new range ending the day before the old one
				// starts does not.
				return true;
			}
			return false;
		} catch (ParseException e) {
			// A parse failure is logged and reported as no overlap, so the caller cannot tell it
			// apart from two separate ranges.
			log.error(e.toString());
			return false;
		}
	}
}
