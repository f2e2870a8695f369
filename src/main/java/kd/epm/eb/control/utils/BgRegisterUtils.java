/*
 * Resolves the budget-registration settings of a business entity and turns one business record
 * into the organization and date that budget control works with. queryRegisterBizUnit reads the
 * configured org field, time field and mapping flag from eb_bgcontroldefault into a three-slot
 * array indexed by the PROP_ and ISMAPPING constants. getBizUnit takes that array with an
 * IControlParameter and returns an array indexed the same way: a BizOrgUnit over bos_org_structure
 * and a business date truncated to midnight. checkDefaultProps validates that result, and
 * OrgMappingEas serves the mapped-organization branch by translating an external org number into a
 * bos_org id.
 */
package kd.epm.eb.control.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

/*
* 预算登记对象公用的一些方法汇总
*/
public class BgRegisterUtils {

	private final static Log log = LogFactory.getLog(BgRegisterUtils.class);

	/**
	 * Shared slot indexes: the props array from queryRegisterBizUnit and the result of getBizUnit
	 * both use 0 for the organization, 1 for the business time and 2 for the mapping flag.
	 */
	public static final int PROP_BIZORGUNIT_FIELD = 0,PROP_BIZTIME_FILE = 1,
			ISMAPPING = 2;
	
	public static final String FIELDS = "id, fieldalias, type, typename";

	/**
	 * Returns null for an empty entity number; otherwise a three-element array that stays all null
	 * when no default row exists, so callers must check the slots and not just the array.
	 */
	public static String[] queryRegisterBizUnit(String entityNumber){
		if(StringUtils.isEmpty(entityNumber)){
			return null;
		}

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("fieldtable", "=", entityNumber));
		String[] defaults = new String[3];
		// Only the first matching row is read (limit 1), and ismapping is kept as a string that
		// getBizUnit later compares with "true".
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryRegisterBizUnit", "eb_bgcontroldefault",
				"orgfield.fieldalias, periodfield.fieldalias,ismapping", builder.toArrays(),
				null, 1)) {
			if(ds != null && ds.hasNext()){
				Row row = ds.next();
				defaults[PROP_BIZORGUNIT_FIELD] =  row.getString("orgfield.fieldalias");
				defaults[PROP_BIZTIME_FILE] = row.getString("periodfield.fieldalias");
				defaults[ISMAPPING] = row.getString("ismapping");
			}else{
				log.info("budget-control-log : no find default Register - "+entityNumber);
			}
		}
		return defaults;
	}

	/*
	 * 获取业务对象的组织和时间字段，该方法默认获取的是组织的组织架构对象，不是普通组织
	 */
	public static Object[] getBizUnit(IControlParameter parameter,String[] props){
		// props must carry the org field at index 0 and the time field at index 1, as produced by
		// queryRegisterBizUnit; index 2 is read only on the map path.
		if(parameter == null){
			throw new KDBizException(ResourceUtils.errorControlParameter());
		}
		if(props== null || StringUtils.isEmpty(props[0]) 
				|| StringUtils.isEmpty(props[1])){
			throw new KDBizException(ResourceUtils.notDefaultBizProp(parameter.getEntityNumber()));
		}
		
		DynamicObject _bizObj = null;
		Map<String, Object> _bizObjMap = null;
		
		Object[] objProps = new Object[3];
		// Source priority: an attached DynamicObject, then the first map in getBizObjMaps, then a
		// cache load by business id; with none of these the parameter is rejected.
		if(parameter.getBizObj()!= null){
			_bizObj = parameter.getBizObj();
		}else if (parameter.getBizObjMaps() != null && !parameter.getBizObjMaps().isEmpty()){
			_bizObjMap = parameter.getBizObjMaps().get(0);
		}else if(StringUtils.isNotEmpty(parameter.getBizId())){
			String fields = props[0] +", "+props[1];
			QFilter[] filters = new QFilter[1];
			// Standard control managers use numeric ids, so the id is parsed as long; otherwise it
			// is compared as a string. Only the org and time fields are loaded.
			if (parameter.getControlManager().isStandard()) {
				filters[0] = new QFilter("id", "=", Long.parseLong(parameter.getBizId()));
			} else {
				filters[0] = new QFilter("id", "=", parameter.getBizId());
			}
			_bizObj = BusinessDataServiceHelper.loadSingleFromCache(parameter.getEntityNumber(),
					fields,filters);
		}else{
			throw new KDBizException(ResourceUtils.errorControlParameter());
		}
		
		// Entity path: a single-valued org reference is resolved to its organization-structure row
		// in the view from BgControlOrgUtils.getOrgUnitType(). A multi-valued field is an error,
		// and any other value leaves slot 0 null for checkDefaultProps to reject.
		if(_bizObj!=null){
			Object obj = _bizObj.get(props[0]);
			DynamicObject _bizOrg = null;
			if(obj instanceof DynamicObject){
				_bizOrg = (DynamicObject) obj;
			}else{
				if (obj instanceof DynamicObjectCollection)
					throw new KDBizException(ResourceUtils.errorDefaultBizOrgUnitProp());
			}
			
			if(_bizOrg != null){
				QFBuilder builder = new QFBuilder();
				builder.add(new QFilter("org", "=", _bizOrg.getPkValue()));
				builder.add(new QFilter("view", "=", BgControlOrgUtils.getOrgUnitType()));
				
				DynamicObject struct = OrgUtils.getOrgUnit("bos_org_structure", builder);
				if(struct == null){
					throw new KDBizException(ResourceUtils.errorOrg(_bizOrg));
				}
				objProps[0] = new BizOrgUnit("bos_org_structure", struct);
			}
			
			// Timestamp and epoch-millisecond Long values become plain Date objects, so the
			// truncation below handles a single type.
			objProps[PROP_BIZTIME_FILE] = _bizObj.get(props[PROP_BIZTIME_FILE]);
			
			if(objProps[PROP_BIZTIME_FILE] instanceof Timestamp){
				objProps[PROP_BIZTIME_FILE] = new Date(((Timestamp)objProps[PROP_BIZTIME_FILE]).getTime());
			}else if(objProps[PROP_BIZTIME_FILE] instanceof Long){
				objProps[PROP_BIZTIME_FILE] = new Date((Long)objProps[PROP_BIZTIME_FILE]);
			}
		}else{
			// Map path: if the cache load found nothing and no map was given, there is no record
			// to read.
			if(_bizObjMap == null){
				throw new KDBizException(ResourceUtils.errorDynamicObject());
			}
			/*
			 * 有可能是mapping的，因此，需要区分处理
			 */
			String orgNumber = (String)_bizObjMap.get(props[PROP_BIZORGUNIT_FIELD]+".number");
			/*
			 * 业务组织如果是映射字段，需要先取映射对应的组织
			 */
			
			if(StringUtils.isEmpty(orgNumber)){
				throw new KDBizException(ResourceUtils.notDefaultBizOrgUnitProp());
			}
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("org.number", "=", orgNumber));
			builder.add(new QFilter("view", "=", BgControlOrgUtils.getOrgUnitType()));
			DynamicObject struct = null;
			// With mapping on, the value is an external number. OrgMappingEas turns it into a
			// bos_org id, and the structure row is looked up in view 15 instead of the configured
			// view.
			if(props[ISMAPPING]!=null&&props[ISMAPPING].equals("true")){
				String id =  OrgMappingEas(orgNumber);
				if(id == null){
					throw new KDBizException(ResourceUtils.errorMappingId());//未找到映射的组织id
				}
				QFilter[] filters = new QFilter[1];
				filters[0] = new QFilter("id", "=", id);
				DynamicObject _bizOrg = QueryServiceHelper.queryOne("bos_org", "id,number,name", filters);
				if(_bizOrg == null){
					throw new KDBizException(ResourceUtils.errorDynamicObject());
				}
				QFBuilder builder1 = new QFBuilder();
				builder1.add(new QFilter("org", "=", _bizOrg.get("id")));
				builder1.add(new QFilter("view", "=", Integer.valueOf(15)));
				struct = OrgUtils.getOrgUnit("bos_org_structure", builder1);
				// If the mapped org has no row in that view, the company that getCompanyByAdminOrg
				// returns for it is tried in the same view. Only when that also fails does the
				// error report that company's name and number.
				if(struct==null) {
					Map<String, Object> costCompanyAccountOrg =OrgUnitServiceHelper.getCompanyByAdminOrg( _bizOrg.getLong("id"), false);
					QFBuilder builder2 = new QFBuilder();
					builder2.add(new QFilter("org", "=", costCompanyAccountOrg.get("id")));
					builder2.add(new QFilter("view", "=", Integer.valueOf(15)));
					struct = OrgUtils.getOrgUnit("bos_org_structure", builder2);
					if(struct==null) {
					throw new KDBizException(ResourceUtils.errorOrgNumberAndName((String)costCompanyAccountOrg.get("name"),(String)costCompanyAccountOrg.get("number")));
					}
				}
				objProps[0] = new BizOrgUnit("bos_org_structure", struct);
			}else {
				// Without mapping, the number is matched directly on org.number in the configured
				// view.
				struct = OrgUtils.getOrgUnit("bos_org_structure", builder);
				if(struct == null){
					throw new KDBizException(ResourceUtils.errorOrg(orgNumber));
				}
				objProps[0] = new BizOrgUnit("bos_org_structure", struct);
			}
			
			
			objProps[PROP_BIZTIME_FILE] = _bizObjMap.get(props[PROP_BIZTIME_FILE]);
			
			if(objProps[PROP_BIZTIME_FILE] instanceof Timestamp){
				objProps[PROP_BIZTIME_FILE] = new Date(((Timestamp)objProps[PROP_BIZTIME_FILE]).getTime());
			} else if (objProps[PROP_BIZTIME_FILE] instanceof String) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					objProps[PROP_BIZTIME_FILE] = format.parse((String) objProps[PROP_BIZTIME_FILE]);
				} catch (Exception e) {
					throw new KDBizException(ResourceUtils.errorBizTimeProp());
				}
			}else if(objProps[PROP_BIZTIME_FILE] instanceof Long){
				objProps[PROP_BIZTIME_FILE] = new Date((Long)objProps[PROP_BIZTIME_FILE]);
			}
			
		}
		
		// Clears the time of day in the JVM's default time zone, e.g. 14:35:10.250 becomes
		// 00:00:00.000 of the same day, so only the calendar day matters downstream. A missing
		// time stays null.
		if(objProps[PROP_BIZTIME_FILE] != null ){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date)objProps[PROP_BIZTIME_FILE]);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			objProps[PROP_BIZTIME_FILE] = calendar.getTime();
		}
		
		return objProps;
	}
	
	/**
	 * Validates a getBizUnit result in order: the org slot must be set, then the time slot must be
	 * set and hold a Date. Each failure raises its own business error.
	 */
	public static void checkDefaultProps(Object[] objProps){
		if(objProps == null || objProps.length <= 0 || objProps[PROP_BIZORGUNIT_FIELD] == null){
			throw new KDBizException(ResourceUtils.notDefaultBizOrgUnitProp());
		}
		
		if(objProps == null || objProps.length <= 1 || objProps[PROP_BIZTIME_FILE] == null){
			throw new KDBizException(ResourceUtils.notDefaultBizTimeProp());
		}
		
		if(!(objProps[PROP_BIZTIME_FILE] instanceof Date)){
			throw new KDBizException(ResourceUtils.errorBizTimeProp());
		}
	}
	/*
	 * orgNumber ：对应到eas单据的number 
	 * 根据number 按 bas_datamapping 的 extnumber 查相应组织（bos_org）的 id 
	 */
	public static String OrgMappingEas(String orgNumber){
		// Two lookups, each reading at most one row: first the bas_datatype id whose number is
		// bos_org, then the bas_datamapping row whose extnumber equals orgNumber under that data
		// type. Returns its dataid, or null when no mapping row is found.
		String dataid = null;
		String dataTypeid = null;
		QFBuilder dtBuilder = new QFBuilder();
		dtBuilder.add(new QFilter("number", "=", "bos_org"));
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryRegisterBizUnit", "bas_datatype", "id",
				dtBuilder.toArrays(), null, 1)) {
			if (ds != null && ds.hasNext()) {
				Row row = ds.next();
				dataTypeid = row.getString("id");
			}
		}
		QFBuilder builder1 = new QFBuilder();
		builder1.add(new QFilter("extnumber", "=", orgNumber));
		builder1.add(new QFilter("datatype", "=", dataTypeid));
		try (DataSet ds1 = QueryServiceHelper.queryDataSet("queryRegisterBizUnit", "bas_datamapping", "dataid",
				builder1.toArrays(), null, 1)) {
			if (ds1 != null && ds1.hasNext()) {
				Row row = ds1.next();
				dataid = row.getString("dataid");
			}
		}
		return dataid;
	}
}
