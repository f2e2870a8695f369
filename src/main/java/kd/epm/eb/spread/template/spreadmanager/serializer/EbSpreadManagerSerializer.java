/*
 * Jackson serializer that writes a spread manager as one JSON object. The object holds the
 * optional metric indexes, the dimension views, the manager itself as a serialized string under
 * sm, and then the book as an array of sheet objects. The generator is stored in a field and
 * handed to one ESheetSerializer on each call, so the helpers and the sheet writer share one
 * stream. Key order does not matter to the reader, which looks fields up by name.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManagerSerializer extends JsonSerializer<EbSpreadManager> {



    private JsonGenerator jsonGenerator;

    /**
     * One sheet serializer is reused across calls, and its generator and provider are set again at
     * the start of each serialize.
     */
    private ESheetSerializer eSheetSerializer=new ESheetSerializer();

    @Override
    public void serialize(EbSpreadManager ebSpreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        this.jsonGenerator=jsonGenerator;
        eSheetSerializer.setJsonGenerator(jsonGenerator);
        eSheetSerializer.setSerializerProvider(serializerProvider);
        jsonGenerator.writeStartObject();
        Integer metricColIndex=ebSpreadManager.getMetricColIndex();
        if(metricColIndex!=null){
            jsonGenerator.writeNumberField(EBserialConstant.METRICCOLINDEX,metricColIndex.intValue());
        }
        Integer metricRowIndex=ebSpreadManager.getMetricRowIndex();
        if(metricRowIndex!=null){
            jsonGenerator.writeNumberField(EBserialConstant.METRICROWINDEX,metricRowIndex.intValue());

        }

        writeDimensionViews(ebSpreadManager.getDimemsionViews());

        writeSpreadManager(ebSpreadManager);


        IEBook book=ebSpreadManager.getEbook();
        writeBook(book);
        jsonGenerator.writeEndObject();
    }

    private void writeBook(IEBook ebook) throws IOException {

        jsonGenerator.writeArrayFieldStart(EBserialConstant.BOOK);

        int j=ebook.getSheetCount();

        for (int i=0;i<j;i++) {
            // The object for each sheet is opened here, because ESheetSerializer writes fields
            // only and never opens its own object.
            jsonGenerator.writeStartObject();
            eSheetSerializer.serialize(ebook.getSheet(i));
            jsonGenerator.writeEndObject();
        }

        jsonGenerator.writeEndArray();


    }

     private void writeDimensionViews(Map<String,Long> dimensionViews) throws IOException {
        if(dimensionViews != null && !dimensionViews.isEmpty()){
            jsonGenerator.writeObjectFieldStart("dimemsionViews");
            for (Map.Entry<String, Long> dimView: dimensionViews.entrySet()) {
                if(dimView != null){
                    // Values are written as strings, and the reader parses them back with
                    // Long.parseLong.
                    jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
                }
            }

            jsonGenerator.writeEndObject();
        }
    }


    private void writeSpreadManager(IEbSpreadManager ebSpreadManager) throws IOException {

        // the book is written separately, so it is detached while the manager is serialized
        IEBook book=ebSpreadManager.getEbook();

        ebSpreadManager.setEbook(null);

        // The book is put back right afterwards, so the live manager holds its book again once
        // this field has been written.
        jsonGenerator.writeStringField(EBserialConstant.SM,ObjectSerialUtil.toByteSerialized(ebSpreadManager) );

        ebSpreadManager.setEbook(book);
    }



}
