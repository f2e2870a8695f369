/*
 * Shows an alert form whose content comes from a DynamicAlertPojo stored as JSON in the form's
 * custom parameters, under the pojo's class name; DynamicAlertUtils.openDynamicAlert writes it
 * there. afterCreateNewData reads the pojo and picks a layout from its operation type. Clicking
 * read_more opens a second instance of this same form in read_more mode, larger and with the full
 * message. Clicking continue_to_save sends a ReturnDataToParentPojo to the parent view and closes
 * the alert.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertPojo;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.ReturnDataToParentPojo;

/**
 * 对于用户友好提示框的实现
 */
public class DynamicAlertPlugin extends AbstractListPlugin {

	private static final Log log = LogFactory.getLog(DynamicAlertPlugin.class);

	/**
	 * Form id that DynamicAlertUtils opens; its plugin is this class.
	 */
	public static final String eb_dynamic_alert = "eb_dynamic_alert";

	/**
	 * Keys of the form's panels and controls. read_more is both the key of the "read more" button
	 * and the operation-type value that this plugin sets when it reopens itself.
	 */
	public static final String image_flex = "image_flex";
	public static final String title_flex = "title_flex";
	public static final String title = "title";
	public static final String description_flex = "description_flex";
	public static final String description = "description";
	public static final String message_flex = "message_flex";
	public static final String message = "message";
	public static final String read_more_flex = "read_more_flex";
	public static final String read_more = "read_more";
	public static final String btncancel = "btncancel";
	public static final String back_to_edit = "back_to_edit";
	public static final String continue_to_save = "continue_to_save";

    @Override
    public void initialize() {
		// Only read_more and continue_to_save get click listeners here, so these are the only keys
		// that click acts on.
		addClickListeners(read_more,continue_to_save);
    }

	@Override
    public void afterCreateNewData(EventObject evt) {
		// 要显示的内容类型：just_show、read_more、back_or_continue，其他按默认方式显示

		Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
		// The pojo is parsed again from the JSON parameter each time it is needed; this class
		// keeps no field for it.
		DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String) contentString,DynamicAlertPojo.class);

		// read_more mode shows only the message panel, with the full message and no truncation.
		// Title, description, image, the read-more link and both action buttons are hidden. The
		// early return skips setting title and description.
		if(DynamicAlertUtils.read_more.equals(dynamicAlertPojo.getOperationTypeString())){
			this.getView().setVisible(false,image_flex,title_flex,description_flex);
			this.getView().setVisible(false,read_more_flex);
			this.getView().setVisible(false,back_to_edit, continue_to_save);

			this.getModel().setValue(message,dynamicAlertPojo.getMessageString());
			
			return;
		}

		this.getModel().setValue(title,dynamicAlertPojo.getTitleString());
		this.getModel().setValue(description,dynamicAlertPojo.getDescriptionString());

		if(DynamicAlertUtils.just_show.equals(dynamicAlertPojo.getOperationTypeString())){
			this.getModel().setValue(message,dynamicAlertPojo.getMessageString());
			this.getView().setVisible(false,read_more_flex);
			this.getView().setVisible(false,back_to_edit, continue_to_save);
		}else if(DynamicAlertUtils.back_or_continue.equals(dynamicAlertPojo.getOperationTypeString())){
            // Messages longer than 100 characters are cut to their first 100 characters plus
            // "...", and the read-more link stays visible so the full text can be opened. For
            // example, a 150-character message shows 100 characters and "...". When opened through
            // openDynamicAlert, a blank message arrives as an empty string, so length() gets a
            // non-null value.
            if (dynamicAlertPojo.getMessageString().length() <= 100) {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString());
                this.getView().setVisible(false, read_more_flex);
            } else {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString().substring(0, 100) + "...");
            }
            // back_or_continue keeps back_to_edit and continue_to_save and hides only the cancel
            // button.
            this.getView().setVisible(false, btncancel);
        } else {
            // Any other operation type, including none, uses the same 100-character truncation but
            // hides both action buttons.
            if (dynamicAlertPojo.getMessageString().length() <= 100) {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString());
                this.getView().setVisible(false, read_more_flex);
            } else {
                this.getModel().setValue(message, dynamicAlertPojo.getMessageString().substring(0, 100) + "...");
			}
			this.getView().setVisible(false,back_to_edit, continue_to_save);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case read_more:
			LambdaUtils.run(() -> {
				
				Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
				DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String) contentString,DynamicAlertPojo.class);
				// Opens a copy of the current pojo as a child of this alert. The operation type
				// becomes read_more, so the new instance takes the early branch in
				// afterCreateNewData. The copy keeps the show type resolved on the first open, and
				// the 960x580 size applies only if that show type is Modal.
				dynamicAlertPojo.setOperationTypeString(read_more);

				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString("960px");
				stylePojo.setHeightString("580px");
				dynamicAlertPojo.setStylePojo(stylePojo);

				DynamicAlertUtils.openDynamicAlert(this.getView(),dynamicAlertPojo);
			});
			break;
		case continue_to_save:
			LambdaUtils.run(() -> {

				ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
				// The type string is the button key, which lets the caller tell this choice apart
				// by reading getTypeString().
				returnDataToParentPojo.setTypeString(continue_to_save);


                Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String) contentString,DynamicAlertPojo.class);

				// Hands back the caller's own return-back parameter unchanged, so the caller can
				// resume whatever it paused before showing the alert.
				returnDataToParentPojo.setParamString(dynamicAlertPojo.getReturnBackParamString());

				// 返回data数据，给调用方
				this.getView().returnDataToParent(returnDataToParentPojo);
				// The data is returned before the view closes; the parent receives it through its
				// close callback.
				this.getView().close();
			});
			break;
		default:
			break;
		}

	}

}
