/*
 * Guards edits of templates with named locks from the platform's DataMutex service. Each key joins
 * a template number or id, the "!!" separator and the model id, and the model id is also passed as
 * the group. lock and unlock take and release the caller's lock. The check methods release a lock
 * older than LOCK_KEEP_TIME_MS whatever its owner, and otherwise call showTips, which throws a
 * KDBizException naming the holder. Each DataMutex is opened per call and closed by
 * try-with-resources, and a close failure is rethrown as a RuntimeException.
 */
package kd.epm.eb.spread.template;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模板粒度使用互斥锁工具类
 */
public class TemplateMutexServiceHelper {
        // 互斥锁使用的实体标识
        private static final String ENTITY_KEY = "eb_templateentity";
        // 互斥锁使用的操作标识
        private static final String OPERATION_KEY = "alter";
        /**
         * 互斥锁key连接模板的number和模型id
         */
        private static final String separation = "!!";
        /**
         * 锁持有时长由全局变量mutex.maxkeeptime_h控制 默认8小时
         */
        private static final long LOCK_KEEP_TIME_MS =
                        Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60L * 60L * 1000L;

        /**
         * Apply-template locks use the same number!!model key format as template locks, so only
         * this entity key tells the two kinds apart.
         */
        private static final String APPLYTEMPLATE_KEY = "eb_applytemplate";

        /**
         * 获取锁
         */
        public static boolean lock(String templatenumber, Long model) {
                // For example, number "T01" and model 100 give the key "T01!!100" with group
                // "100", under entity eb_templateentity and operation alter. The result of require
                // is passed back unchanged, and false means the lock was not obtained.
                try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                        boolean success =dataMutex.require(templatenumber + separation + model ,
                                String.valueOf(model), ENTITY_KEY, OPERATION_KEY, true);
                        return success;
                } catch (IOException e) {
                        throw new RuntimeException("IOException when closing data mutex!", e);
                }
        }

        /**
         * 获取锁，如果没有获得锁，提示
         */
        public static boolean lockwithTips(String templatenumber, Long model){
                // When the lock is refused, showTips throws for any non-empty lock info. false
                // reaches the caller only if the lock info came back empty.
                Boolean success = lock(templatenumber, model);
                if(!success){
                        Map<String, String> lockinfo = getLockInfo(templatenumber, model);
                        showTips(lockinfo, templatenumber);
                }
                return success;
        }

        /**
         * 释放锁，只有锁拥有者才可以释放锁
         */
        public static boolean unlock(String templatenumber, Long model) {
                // Ownership is checked by comparing the "userid" entry of the lock info, as a
                // string, with the current user's id. With no lock the map is empty and userid is
                // null, so false is returned without touching the mutex.
                Map<String, String> lockinfo = getLockInfo(templatenumber, model);
                String userid = lockinfo.get("userid");
                if(userid!=null && userid.equals(UserUtils.getUserId().toString())){
                        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                                return dataMutex.release(templatenumber + separation + model, ENTITY_KEY, OPERATION_KEY);
                        } catch (IOException e) {
                                throw new RuntimeException("IOException when closing data mutex!", e);
                        }
                }else{
                        return false;
                }
        }

        /**
         * Releases without any owner check. Only the expiry paths of the check methods call it,
         * and the entityKey parameter lets it serve both template and apply-template locks.
         */
        private static boolean releaseLock(String lockKey, String entityKey) {
                try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                        return dataMutex.release(lockKey, entityKey, OPERATION_KEY);
                } catch (IOException e) {
                        throw new RuntimeException("IOException when closing data mutex!", e);
                }
        }

        /**
         * 获取锁信息
         */
        public static Map<String, String> getLockInfo(String templatenumber, Long model) {
                // A null answer from the mutex becomes an empty map. The entries read elsewhere
                // are "userid" and "lockedTime".
                try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                        Map<String, String> lockinfo =dataMutex.getLockInfo(templatenumber + separation + model,
                                model + "", ENTITY_KEY);
                        return lockinfo == null ? Collections.emptyMap() : lockinfo;
                } catch (IOException e) {
                        throw new RuntimeException("IOException when closing data mutex!", e);
                }
        }

        /**
         * 检查模板是否被锁
         * 如果锁定时间超过默认时长，则释放锁，如果没有超过，则提示无法操作
         */

        public static void checkIsLock(String templatenumber, Long model) {
                // This check also throws for the current user's own unexpired lock;
                // checkOtherIsLock is the variant that lets the holder through.
                Map<String, String> lockinfo = getLockInfo(templatenumber, model);
                if (lockinfo == null || lockinfo.size() == 0) {
                        // 若缓存未锁定，则还可以继续操作
                        return;
                } else {
                        String lockTime = lockinfo.get("lockedTime");
                        // lockedTime is compared with currentTimeMillis as epoch milliseconds.
                        // With the default of 8 hours the limit is 8 × 60 × 60 × 1000 = 28,800,000
                        // ms. A lock taken 9 hours ago is force-released and the method returns
                        // normally, while one taken 1 hour ago ends in the exception thrown by
                        // showTips.
                        if ((System.currentTimeMillis() - Long.parseLong(lockTime)) > LOCK_KEEP_TIME_MS) {
                                // 若锁定时间超过了获取锁信息最大值，则解锁。
                                releaseLock(templatenumber + separation + model, ENTITY_KEY);
                        } else {
                                showTips(lockinfo, templatenumber);
                        }
                }
        }

        /**
         * Same check keyed by template id instead of number, so id 123 and model 100 give
         * "123!!100".
         */
        public static void checkIsLock(Long templateId, Long model) {
                Map<String, String> lockinfo = getLockInfo(templateId+"", model);
                if (lockinfo == null || lockinfo.size() == 0) {
                        // 若缓存未锁定，则还可以继续操作
                        return;
                } else {
                        String lockTime = lockinfo.get("lockedTime");
                        if ((System.currentTimeMillis() - Long.parseLong(lockTime)) > LOCK_KEEP_TIME_MS) {
                                // 若锁定时间超过了获取锁信息最大值，则解锁。
                                releaseLock(templateId + separation + model, ENTITY_KEY);
                        } else {
                                // The tip looks up the template number from the id. If the
                                // template cannot be loaded, nothing is shown and this method
                                // returns normally even though the lock is live.
                                showTips(lockinfo, templateId);
                        }
                }
        }

        /**
         * 检查是否被他人锁
         * 如果锁定时间超过全局系统默认时长，则解锁。如果没有，则提示使用人
         */
        public static void checkOtherIsLock(String templatenumber, Long model) {
                Map<String, String> lockinfo = getLockInfo(templatenumber, model);
                if (lockinfo == null || lockinfo.size() == 0) {
                        // 未锁定
                        return;
                } else {
                        String userId = UserUtils.getUserId().toString();
                        // A lock held by the current user passes silently; only another user's
                        // lock is expired or reported.
                        if (!userId.equals(lockinfo.get("userid"))) {
                                // 不是自己的锁
                                String lockTime = lockinfo.get("lockedTime");
                                if ((System.currentTimeMillis() - Long.parseLong(lockTime)) > LOCK_KEEP_TIME_MS) {
                                        // 锁定时间超过了获取锁信息最大值，则解锁。
                                        releaseLock(templatenumber + separation + model, ENTITY_KEY);
                                } else {
                                        showTips(lockinfo, templatenumber);
                                }
                        }
                }
        }

        /**
         * 根据用户id获取用户名
         */
        public static String getOrgNameById(Long orgid) {
                // Reads the name column of bos_user for the given id. If several rows come back
                // the last one wins, and null is returned when none matches.
                String username = null;
                QFilter filter = new QFilter("id", "=", orgid);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(TemplateMutexServiceHelper.class.getName(), "bos_user", "name", new QFilter[] {filter}, null)) {
                        while (dataSet.hasNext()) {
                                username = dataSet.next().getString("name");
                        }
                }
                return username;
        }

        /**
         * 锁定时提示
         */
        public static void showTips(Map<String, String> lockinfo, String templatenumber) {
                // Returns quietly only when there is no lock info; otherwise it always ends by
                // throwing a KDBizException, so it acts as a guard rather than a display call.
                if (lockinfo == null || lockinfo.size() == 0) {
                        // 若无锁定信息，则无提示
                        return;
                }
                String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));// 用户名
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("编码为", "TemplateMutexServiceHelper_0", "epm-eb-spread", new Object[0])).append(templatenumber)
                                .append(ResManager.loadKDString("的模板正在被", "TemplateMutexServiceHelper_1", "epm-eb-spread", new Object[0]));
                // When no user name is found, the raw user id is shown in the message instead.
                if (username == null) {
                        sb.append(ResManager.loadKDString("用户id为", "TemplateMutexServiceHelper_2", "epm-eb-spread", new Object[0])).append(lockinfo.get("userid"))
                                        .append(ResManager.loadKDString("的用户使用", "TemplateMutexServiceHelper_3", "epm-eb-spread", new Object[0]));
                } else {
                        sb.append(ResManager.loadKDString("用户", "TemplateMutexServiceHelper_4", "epm-eb-spread", new Object[0])).append(username).append(
                                ResManager.loadKDString("使用", "TemplateMutexServiceHelper_5", "epm-eb-spread", new Object[0]));
                }
                sb.append(ResManager.loadKDString("，请先耐心等待，急用请联系管理员到请到系统管理-网络互斥中解锁。", "TemplateMutexServiceHelper_6", "epm-eb-spread", new Object[0]));
                throw new KDBizException(sb.toString());
        }

        /**
         * Reports with the template number loaded from the cache; a template that cannot be loaded
         * produces no exception.
         */
        public static void showTips(Map<String, String> lockinfo, Long templateId) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateId,
                        ENTITY_KEY, "id,number");
                if (dynamicObject != null) {
                        showTips(lockinfo, dynamicObject.getString("number"));
                }
        }

        public static Map<String, String> getApplyTemplateLockInfo(String templatenumber, Long model) {
                try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                        Map<String, String> lockinfo =dataMutex.getLockInfo(templatenumber + separation + model,
                                model + "", APPLYTEMPLATE_KEY);
                        return lockinfo == null ? Collections.emptyMap() : lockinfo;
                } catch (IOException e) {
                        throw new RuntimeException("IOException when closing data mutex!", e);
                }
        }


        /**
         * Apply-template counterpart of checkIsLock(Long, Long), reading and releasing locks under
         * eb_applytemplate. The tip passes the template id as text to the String overload of
         * showTips, so the message shows the id rather than the number.
         */
        public static void checkApplytemplateIsLock(Long templateId, Long model) {
                Map<String, String> lockinfo = getApplyTemplateLockInfo(templateId + "", model);
                if (lockinfo == null || lockinfo.size() == 0) {
                        // 若缓存未锁定，则还可以继续操作
                        return;
                } else {
                        String lockTime = lockinfo.get("lockedTime");
                        if ((System.currentTimeMillis() - Long.parseLong(lockTime)) > LOCK_KEEP_TIME_MS) {
                                // 若锁定时间超过了获取锁信息最大值，则解锁。
                                releaseLock(templateId + separation + model, APPLYTEMPLATE_KEY);
                        } else {
                                showTips(lockinfo, templateId + "");
                        }
                }
        }
}
