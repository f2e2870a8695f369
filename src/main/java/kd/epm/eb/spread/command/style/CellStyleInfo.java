/*
 * Carries one cell's style settings: border styles and colours, background and foreground colour,
 * number format, alignment, the flag l, wrap, shrink, indent and a custom formula string.
 * Alignment is stored as the integer index of the enum passed in and stays -1 until its setter
 * runs. The Boolean flags stay null until set.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;

/**
 * CellStyleInfo 样式信息
 * <br>
 * 自定义字段为 f
 */
public class CellStyleInfo implements Serializable{

    /*
        边框样式
     */
    private List<String> bls;

    /*
        边框颜色
     */
    private List<String> blc;



    /*
        背景颜色
     */
    private String bkc;

    /**
     * 前景色
     */
    private String frc;

    /**
     * 格式化属性
     */
    private String fm;


    /*
        垂直对齐  -1未设置 0 上 1 中 2 下
     */
    private int va = -1;
    /*
    水平对齐  -1未设置 0 左 1 中 2 右
     */
    private int ha = -1;

    /*
        未设置时按 false 处理
     */
    private Boolean l = null;


    private Boolean ww = null;  //自动换行


    private Boolean stf = null;  //缩小字体

    private Integer ti;   //缩进，整数


    /*
        自定义公式 格式 fml;fmlpos
        fml;1
     */
    private String f;


    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    /**
     * Does the same assignment as setBkc but returns this object, so calls can be chained, for
     * example new CellStyleInfo().ofBkc(a).ofFrc(b).
     */
    public CellStyleInfo ofBkc(String bkc){
        this.bkc = bkc;
        return this;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public CellStyleInfo ofFrc(String frc){
        this.frc = frc;
        return this;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getVa() {
        return va;
    }

    /**
     * Stores only the enum's index, so TOP becomes 0 and BOTTOM becomes 2. A null argument throws
     * NullPointerException, and once set the field cannot be put back to -1.
     */
    public void setVa(VerticalAlignEnum va) {
        this.va = va.getIndex();
    }

    public int getHa() {
        return ha;
    }

    /**
     * Works like setVa: LEFT is stored as 0 and RIGHT as 2, and a null argument throws
     * NullPointerException.
     */
    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha.getIndex();
    }

    /**
     * Turns an unset value into false, so callers cannot tell an unset flag from an explicit
     * false. This differs from isWw and isStf, which return null when unset.
     */
    public Boolean isL() {
        if(l==null){
            return false;
        }else{
            return l;
        }
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    public Boolean isWw() {
        return ww;
    }

    public void setWw(Boolean ww) {
        this.ww = ww;
    }

    public Boolean isStf() {
        return stf;
    }

    public void setStf(Boolean stf) {
        this.stf = stf;
    }

    public Integer getTi() {
        return ti;
    }

    public void setTi(Integer ti) {
        this.ti = ti;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }
}
