/*
 * Keeps the selected-variable grid "varselentity" in step with bookmarks in a WebOffice document,
 * with the "varselkey" column as the only link between a grid row and its bookmark. selectField
 * copies the current "varsetentity" row into a new top row and adds a matching bookmark.
 * delectField removes both the bookmark and the row. locationField moves the document to the
 * bookmark.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.Collections;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;

public class AnalyzeRptWebOfficeUtil {


	/**
	 * 删除选中的字段
	 * @param IFormView formView
	 * @param WebOffice webOffice
	 */
	public static void delectField(IFormView formView, WebOffice webOffice){
		IDataModel model = formView.getModel();

		// Index -1 means no row is selected. As in locationField, nothing happens then.
		int index = model.getEntryCurrentRowIndex("varselentity");
		if (index == -1){
			return;
		}
		// The key has to be read before deleteEntryRow below, because after that removal the index
		// would refer to another row or to none.
		String bookMarkKey = (String)model.getValue("varselkey", index);

		webOffice.deleteMarks(Collections.singletonList(bookMarkKey));
		model.deleteEntryRow("varselentity", index);
	}


	/**
	 * 选定选中的字段
	 * @param IFormView formView
	 * @param WebOffice webOffice
	 */
	public static void selectField(IFormView formView, WebOffice webOffice){
		IDataModel model = formView.getModel();

		int index = model.getEntryCurrentRowIndex("varsetentity");
		Long id = (Long)model.getValue("varid", index);
		String name = (String)model.getValue("varname", index);
		String number = (String)model.getValue("varnumber", index);
		String typenumber = (String)model.getValue("vartypenumber", index);
		String typeid = (String)model.getValue("vartype", index);

		// The key is "eb_" followed by the current epoch milliseconds, e.g. "eb_1700000000000". It
		// is stored in the row and used as the bookmark name.
		String varselkey = "eb_" + System.currentTimeMillis();
		String varnamesel = "【" + name + "】";

		// Row 0 puts the newest selection at the top. The returned index is what the setValue
		// calls below write to.
		int row = model.insertEntryRow("varselentity", 0);
		model.setValue("varidsel", id, row);
		model.setValue("varnamesel", name, row);
		model.setValue("varnumbersel", number, row);
		model.setValue("vartypenumbersel", typenumber, row);
		model.setValue("vartypesel", typeid, row);
		model.setValue("varselkey", varselkey, row);

		// The bookmark text is the name in 【】 brackets, e.g. name "收入" shows as "【收入】".
		webOffice.addMarks(new WebOfficeMark(varselkey, varnamesel));
	}


	/**
	 * 定位选中的字段
	 * @param IFormView formView
	 * @param WebOffice webOffice
	 */
	public static void locationField(IFormView formView, WebOffice webOffice){
		IDataModel model = formView.getModel();

		int index = model.getEntryCurrentRowIndex("varselentity");
		if (index == -1){
			return;
		}
		String bookMarkKey = (String)model.getValue("varselkey", index);

		webOffice.locateMark(bookMarkKey);
	}
}
