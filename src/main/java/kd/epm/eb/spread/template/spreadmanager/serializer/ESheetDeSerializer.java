/*
 * Rebuilds a sheet from the JSON tree that ESheetSerializer writes. readSheet creates the sheet
 * from its name and real row and column counts, sets the value-area start and flags, then walks
 * the tb array row by row and cell by cell. Each cell object that has fields is matched to the
 * sheet's cell at the same row and column index. That cell then gets its float flag, style fields,
 * value, user object and formula, in that order. The float flag has to be set before the user
 * object, because it decides whether the user object is read as one serialized string or as a JSON
 * object of fields. The deserialization context is used only to build calendar values.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ESheetDeSerializer {

    private DeserializationContext deserializationContext;

    public ESheetDeSerializer(DeserializationContext deserializeContext){

        this.deserializationContext=deserializeContext;

    }


    public  ISheet readSheet(JsonNode sheetNode){

        // The name and the real row and column counts are required keys. If one is missing, get
        // returns null and the chained asText or asInt call throws a NullPointerException; the
        // same holds for vars, vacs and change below.
        ISheet sheet = new ESheet(sheetNode.get(EBserialConstant.SHEET_NAME).asText(),

                sheetNode.get(EBserialConstant.REALMAXROWS).asInt(),sheetNode.get(EBserialConstant.REALMAXCOLS).asInt());
        sheet.setValueAreaRowStart(sheetNode.get(EBserialConstant.VALUEAREAROWSTART).asInt());
        sheet.setValueAreaColStart(sheetNode.get(EBserialConstant.VALUEAREACOLSTART).asInt());
        sheet.setIsdatachanged(sheetNode.get(EBserialConstant.ISDATACHANGED).asBoolean());
        // The style-cell key is optional and defaults to false when it is absent, so input without
        // it still loads.
        sheet.setStyleCell(sheetNode.get(EBserialConstant.ISSTYLECELL)==null?false:sheetNode.get(EBserialConstant.ISSTYLECELL).asBoolean());


        readTable(sheet,sheetNode);

        return sheet;

    }





    private void readTable(ISheet sheet, JsonNode sheetNode) {
        JsonNode tableNode = sheetNode.get(EBserialConstant.TABLE);
        // The row and column counters follow array positions, so an empty cell object still
        // advances the column index and later cells stay at their own positions.
        Iterator<JsonNode> row_Nodes = tableNode.elements();
        int row=0;
        while (row_Nodes!=null&&row_Nodes.hasNext()){
            JsonNode  rowNode=  row_Nodes.next();
            Iterator<JsonNode>  cellNodes=rowNode.elements();
            int col=0;
            while (cellNodes!=null&&cellNodes.hasNext()){

                readCell(cellNodes.next(),sheet,row,col);
                col++;
            }
            row++;
        }


    }

    private void readCell(JsonNode cellNode, ISheet sheet, int row, int col) {

        // Cell objects with no fields are skipped and leave the sheet's existing cell untouched.
        // The serializer writes such an object, {}, for null cells.
        if(cellNode !=null &&cellNode.elements().hasNext()){

            JsonNode floatcell = cellNode.get(EBserialConstant.ISFLOATCELL);
            ECell cell= sheet.getECell(row,col);

            // Only the presence of the key matters; its value is never read.
            if(floatcell!=null){

                cell.setFloatCell(true);

            }

            // Style fields are applied only when the sheet returned a StyleCell. For any other
            // cell type, ti, fm and ft keys are ignored.
            if(cell instanceof StyleCell){
                if(cellNode.get(EBserialConstant.TI)!=null){
                    ((StyleCell)cell).setTextIndent( cellNode.get(EBserialConstant.TI).asInt());
                }

                if(cellNode.get(EBserialConstant.FM)!=null){
                    ((StyleCell)cell).setFormatter(cellNode.get(EBserialConstant.FM).asText());
                }
                if(cellNode.get(EBserialConstant.FT)!=null){
                    ((StyleCell)cell).setFont(cellNode.get(EBserialConstant.FT).asText());
                }


            }


            // Each of these readers does nothing when its key is absent, so a cell may carry any
            // mix of value, user object and formula.
            readCellValue(cell,cellNode);
            readUserObject(cell,cellNode);
            readCellFormula(cell,cellNode);

        }
    }

    private void readCellFormula(ECell cell, JsonNode cellNode) {

        JsonNode formulaNode=cellNode.get(EBserialConstant.FORMULA);

        if(formulaNode != null){
            cell.setFormula(formulaNode.asText());
        }



    }

    private void readUserObject(ECell cell, JsonNode cellNode) {

        JsonNode userobjnode=cellNode.get(EBserialConstant.USEROBJECT);

        if(userobjnode!=null){

            // A float cell's user object was written as one serialized string, and it is restored
            // whole here rather than field by field.
            if(cell.isFloatCell()){
                cell.setUserObject((UserObject) ObjectSerialUtil.deSerializedBytes(userobjnode.asText()));
            }else{
                // Otherwise each JSON field becomes its own user-object entry, and the JSON node
                // type picks the Java type.
                Iterator<Map.Entry<String, JsonNode>> objIt = userobjnode.fields();

                while(objIt.hasNext()) {
                    Map.Entry<String,JsonNode> entry =  objIt.next();

                    JsonNode value=entry.getValue();

                    // For example, {"a":5,"b":true} stores Integer 5 under a and Boolean true
                    // under b. A value like 3.5 is normally parsed as a double node, which is not
                    // isBigDecimal, so it falls through to the text "3.5".
                    if(value.isInt()){
                        cell.setUserObject(entry.getKey(),Integer.valueOf(value.asInt()));
                    }else if(value.isLong()){
                        cell.setUserObject(entry.getKey(),Long.valueOf(value.asLong()));
                    }
                    else if(value.isBoolean()){
                        cell.setUserObject(entry.getKey(),Boolean.valueOf(value.asBoolean()));
                    }
                    else if(value.isBigDecimal()){
                        cell.setUserObject(entry.getKey(),value.decimalValue());
                    }else{
                        // A JSON null gives asText "null", so such entries are dropped instead of
                        // stored. Any text spelled null in any letter case is dropped as well.
                        if(!"null".equalsIgnoreCase(value.asText())){
                            cell.setUserObject(entry.getKey(),value.asText());
                        }

                    }

                }
            }


        }

    }

    private void readCellValue(ECell cell, JsonNode cellNode) {

        JsonNode valueNode=cellNode.get(EBserialConstant.VALUE);
        if(valueNode!=null){

            CellData cellData=null;

            // Values other than decimals arrive as an array [vt, text], where the first element
            // chooses how the second is converted.
            if(valueNode.isArray()){

                ArrayNode val= (ArrayNode) valueNode;

                Iterator<JsonNode> vals=val.elements();

                // An empty array leaves cellData null, and that null is still passed to
                // setCellData.
                if(vals.hasNext()){
                    cellData=new CellData();
                    int vt=vals.next().intValue();
                    JsonNode valNode=vals.next();

                    Variant v;

                    // Each vt code picks the Java type built from the second element. For example,
                    // [3,"42"] becomes Integer 42 through asInt on the text, and [12,"1000"]
                    // becomes a Date 1000 ms after the epoch.
                    switch ( vt                         ){
                        case 8:
                            v=  new Variant(Boolean.valueOf(valNode.asBoolean()),vt);
                            break;
                        case 3:
                            v=    new Variant(Integer.valueOf(valNode.asInt()),vt);
                            break;
                        case 7:
                            v=    new Variant(valNode.textValue(),vt);
                            break;
                        case 12:
                            v= new Variant(new Date(valNode.asLong()) ,vt);
                            break;
                        case 10:
                            // textValue returns null for nodes that are not text, so this case
                            // expects the decimal to be written as a string.
                            v=    new Variant(new BigDecimal(valNode.textValue()),vt);
                            break;
                        case 9:
                            v=  new Variant(Long.valueOf(valNode.asLong()),vt);
                            break;
                        case 13:
                            // The calendar is built through the Jackson context, so it takes that
                            // context's time zone and locale.
                            v= new Variant(deserializationContext.constructCalendar(new Date(valNode.asLong())) , vt);
                            break;
                        default:
                            // An unknown code keeps the text unchanged and stores the code
                            // alongside it.
                            v= new Variant(valNode.textValue()   ,vt);
                    }
                    cellData.setData(v);
                }
             }else{

                // a plain number is stored as a decimal value
                cellData=new CellData();
                // Code 10 is used here to match the serializer, which writes only vt 10 values
                // without the array wrapper.
                cellData.setData(new Variant( valueNode.decimalValue(),10));
             }

            cell.setCellData(cellData);
        }



    }

}
