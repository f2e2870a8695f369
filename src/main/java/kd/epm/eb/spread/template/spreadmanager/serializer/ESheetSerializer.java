/*
 * Writes one sheet as fields into a JSON object that the caller has already opened: sheet settings
 * first, then a tb array of row arrays holding one object per cell. setJsonGenerator and
 * setSerializerProvider must be called before serialize, because the per-cell helpers write
 * through these shared fields. Each cell writes only the keys it needs. A null cell still becomes
 * an empty object, so the reader keeps column positions. IOExceptions inside the forEach lambdas
 * are wrapped in RuntimeException, because lambdas cannot throw checked exceptions.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ESheetSerializer {

    private JsonGenerator jsonGenerator;

    private SerializerProvider serializerProvider;


    public void setJsonGenerator(JsonGenerator jsonGenerator){
           this.jsonGenerator=jsonGenerator;
    }

    public void setSerializerProvider(SerializerProvider serializerProvider){
        this.serializerProvider =serializerProvider;
    }

    public void serialize(ISheet sheet) throws IOException, JsonProcessingException {

        writeSheets(sheet);
    }

    private void writeSheets(ISheet sheet) throws IOException {

        // These keys have to match ESheetDeSerializer, which requires sheetname, vars, vacs, rmrs,
        // rmcs and change to be present.
        jsonGenerator.writeStringField(EBserialConstant.SHEET_NAME,sheet.getSheetName());

        jsonGenerator.writeNumberField(EBserialConstant.VALUEAREAROWSTART,sheet.getValueAreaRowStart());

        jsonGenerator.writeNumberField(EBserialConstant.VALUEAREACOLSTART,sheet.getValueAreaColStart());

        //实际最大行
        jsonGenerator.writeNumberField(EBserialConstant.REALMAXROWS,sheet.getRealMaxRows());

        jsonGenerator.writeNumberField(EBserialConstant.REALMAXCOLS,sheet.getRealMaxCols());

        jsonGenerator.writeBooleanField(EBserialConstant.ISDATACHANGED,sheet.isIsdatachanged());

        jsonGenerator.writeBooleanField(EBserialConstant.ISSTYLECELL,sheet.isStyleCell());

        writeTable(sheet.getTable());

    }

    private void writeTable(List<List<ECell>> table) throws IOException {

        jsonGenerator.writeArrayFieldStart(EBserialConstant.TABLE);

        table.forEach(row-> {
            try {
                jsonGenerator.writeStartArray();
                row.forEach(cell->{
                    try {
                        writeCell(cell);
                    } catch (IOException e) {
                       throw new RuntimeException(e);
                    }
                });

                jsonGenerator.writeEndArray();
            } catch (IOException e) {
               throw new RuntimeException(e);
            }
        });

        jsonGenerator.writeEndArray();
    }

    private void writeCell(ECell cell) throws IOException {

        jsonGenerator.writeStartObject();

        if(cell!=null){
            // The reader checks only whether this key is present, so the value 1 is just a marker.
            if(cell.isFloatCell()){
                jsonGenerator.writeNumberField(EBserialConstant.ISFLOATCELL,1);
            }

            if(cell.getValue()!=null){
                writeCellData(cell);
            }
            if(cell.getUserObject()!=null&&cell.getUserObject().size()>0){
                writeUserObject(cell);
            }
            if(cell.getFormula()!=null){
                jsonGenerator.writeStringField(EBserialConstant.FORMULA,cell.getFormula());
            }
           if(cell instanceof StyleCell){

               // Text indent is written for every style cell, even when it is zero, while
               // formatter and font are written only when they are set.
               jsonGenerator.writeNumberField(EBserialConstant.TI,((StyleCell)cell).getTextIndent());

               if(((StyleCell)cell).getFormatter()!=null){
                   jsonGenerator.writeStringField(EBserialConstant.FM,((StyleCell)cell).getFormatter());
               }

               if(((StyleCell)cell).getFont()!=null){
                   jsonGenerator.writeStringField(EBserialConstant.FT,((StyleCell)cell).getFont());
               }

           }
        }



        jsonGenerator.writeEndObject();


    }

    private void writeUserObject(ECell cell) throws IOException {

        if (cell.getUserObject() == null || cell.getUserObject().size() ==0)
            return;

        // Float cells store the whole user object as one serialized string, the form that
        // readUserObject restores with deSerializedBytes.
        if(cell.isFloatCell()){
            jsonGenerator.writeStringField(EBserialConstant.USEROBJECT,ObjectSerialUtil.toByteSerialized(cell.getUserObject()));

        }else{
            jsonGenerator.writeObjectFieldStart(EBserialConstant.USEROBJECT);

            cell.getUserObject().forEach((key,value)->{
                try {
                    // Other cells write each entry through the provider's default serializer, so
                    // the reader chooses the restored Java type from each value's JSON type.
                    serializerProvider.defaultSerializeField(key,value,jsonGenerator);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            jsonGenerator.writeEndObject();
        }




    }

    private  void   writeCellData(ECell cell) throws IOException {

        if(cell.getValue()==null) return;
        // decimal values are written as a plain number, others as [vt, text]
        if( 10==cell.getVariant().getVt()){
           // The cast assumes a vt 10 value is a BigDecimal. For example, 12.50 is written as "v":
           // 12.50 and read back through decimalValue.
           jsonGenerator.writeNumberField(EBserialConstant.VALUE,(BigDecimal) cell.getValue());
        }else{
            jsonGenerator.writeArrayFieldStart(EBserialConstant.VALUE);
            jsonGenerator.writeNumber(cell.getVariant().getVt());
            // The second element is the variant's text form, which the reader converts back
            // according to vt.
            jsonGenerator.writeString(cell.getVariant().toString());
            jsonGenerator.writeEndArray();
        }
    }







}
