// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

/** A custom client control; the data sent to it is recorded as the client gets it (JSON, text as it is). */
public class CustomControl extends Control {
    public void setData(Object data) {
        record("data " + (data instanceof String ? data : JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect)));
    }
}
