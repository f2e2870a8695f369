/*
 * Contract for Excel export, import and template download. Each call works through the given form
 * view and page cache for one model id.
 */
package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 归口管控方案的 Excel 引出、引入和模板下载
 */
public interface CentralizedFileService {

    public void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId);

    public void importExcel(IPageCache pageCache, IFormView view, long modelId);

    public void downLoadExcel(IFormView view, IPageCache pageCache, long modelId);
}
