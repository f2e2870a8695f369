/*
 * Jackson deserializer that rebuilds a spread manager from the object written by
 * EbSpreadManagerSerializer. The manager comes from the serialized string under sm, or is created
 * empty when that string is absent. The optional metric indexes are then applied, the book's
 * sheets are rebuilt through ESheetDeSerializer, and dimension views are merged in. The context is
 * saved to a field before readBook runs so that the sheet reader can use it.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EbSpreadManagerDeserializer extends JsonDeserializer<EbSpreadManager> {

    private DeserializationContext deserializationContext;
    @Override
    public EbSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        this.deserializationContext=deserializationContext;
        // The whole value is read as a tree so that fields can be looked up by name in any order.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        EbSpreadManager ebSpreadManager=readSpreadManager(node);

        JsonNode colJsonNode=node.get(EBserialConstant.METRICCOLINDEX);
        if(colJsonNode!=null){
            ebSpreadManager.setMetricColIndex(colJsonNode.asInt());
        }
        JsonNode rowJsonNode=node.get(EBserialConstant.METRICROWINDEX);

        if(rowJsonNode!=null){
            ebSpreadManager.setMetricRowIndex(rowJsonNode.asInt());
        }



       // This has to follow readSpreadManager, because readBook replaces whatever book the
       // restored manager holds with a new one.
       readBook(node,ebSpreadManager);


        // putAll merges into the manager's existing map, so entries restored from sm are kept
        // unless a key here overrides them.
        ebSpreadManager.getDimemsionViews().putAll(readDimensionViews(node));

        return ebSpreadManager;
    }

    private void readBook(JsonNode node,IEbSpreadManager ebSpreadManager) {

        ESheetDeSerializer eSheetDeSerializer=new ESheetDeSerializer(deserializationContext);

        IEBook eBook=new EBook();
        ebSpreadManager.setEbook(eBook);

        JsonNode bookenode = node.get(EBserialConstant.BOOK);
        if(bookenode==null){
            // With no book key, the book gets one default empty sheet, so index 0 still holds a
            // sheet.
            eBook.addSheet(new ESheet());

        }else{
            Iterator<JsonNode> sheets= bookenode.elements();

            while (sheets!=null&&sheets.hasNext()){

                JsonNode sheetNode=sheets.next();

                if(sheetNode!=null){

                    ISheet sheet=eSheetDeSerializer.readSheet(sheetNode);
                    eBook.addSheet(sheet);
                }


            }
        }






    }










    private EbSpreadManager readSpreadManager(JsonNode node) {
        // A missing or empty sm yields a new default manager instead of a restored one.
        if(node==null||node.get(EBserialConstant.SM)==null) {
            return new EbSpreadManager();
        }
        String smStr = node.get(EBserialConstant.SM) .asText();
        if(StringUtils.isNotEmpty(smStr)){
            return (EbSpreadManager) ObjectSerialUtil.deSerializedBytes(smStr);
        }
        return new EbSpreadManager();
    }



    private Map<String, Long> readDimensionViews(JsonNode rootNode) {
        Map<String, Long> dimensionViews = new HashMap<>();

        JsonNode node = rootNode.get("dimemsionViews");
        if(node != null){
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Values are written as strings, so each one is parsed with Long.parseLong. For
                // example, "123" becomes 123L, while text that is not a whole number throws
                // NumberFormatException.
                dimensionViews.put(field.getKey(), (field.getValue() != null) ?Long.parseLong(field.getValue().asText()): 0L);
            }

        }

        return dimensionViews;
    }
}
