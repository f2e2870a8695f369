/*
 * Range selection plugin that finds its selector parameter lazily in the page cache, or uses a new
 * empty parameter when none is cached. It leaves the base class's initUI, showUI and initData
 * hooks empty.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.EventObject;

import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

/**
 * 成员范围选择控件
 **/
public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, IF7Base {


    private MemberF7Parameter f7Parameter = null;

    /**
     * The first call fixes the instance, so each later call returns the same object without
     * reading the cache again.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());

            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
        }
        return f7Parameter;
    }

    @Override
    protected void initUI(EventObject e) {

    }

    @Override
    protected void showUI() {

    }


    @Override
    protected void initData() {

    }


}
