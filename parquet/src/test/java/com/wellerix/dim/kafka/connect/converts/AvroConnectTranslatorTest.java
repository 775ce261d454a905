package com.wellerix.dim.kafka.connect.converts;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AvroConnectTranslatorTest {

    private final AvroConnectTranslator translator = new AvroConnectTranslator();

    @Test
    void translatesEachConnectTypeNested() {
        Schema inner = SchemaBuilder.struct().field("city", Schema.STRING_SCHEMA).build();
        Schema schema = SchemaBuilder.struct().name("com.example.Order")
                .field("i8", Schema.INT8_SCHEMA)
                .field("i16", Schema.INT16_SCHEMA)
                .field("i32", Schema.INT32_SCHEMA)
                .field("i64", Schema.INT64_SCHEMA)
                .field("f32", Schema.FLOAT32_SCHEMA)
                .field("f64", Schema.FLOAT64_SCHEMA)
                .field("flag", Schema.BOOLEAN_SCHEMA)
                .field("name", Schema.STRING_SCHEMA)
                .field("data", Schema.BYTES_SCHEMA)
                .field("note", Schema.OPTIONAL_STRING_SCHEMA)
                .field("address", inner)
                .field("tags", SchemaBuilder.array(Schema.STRING_SCHEMA).build())
                .field("counts", SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.INT32_SCHEMA).build())
                .field("byId", SchemaBuilder.map(Schema.INT32_SCHEMA, SchemaBuilder.array(inner).optional().build()).build())
                .build();

        assertEquals("{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"com.example\",\"fields\":["
                + "{\"name\":\"i8\",\"type\":\"int\"},{\"name\":\"i16\",\"type\":\"int\"},{\"name\":\"i32\",\"type\":\"int\"},"
                + "{\"name\":\"i64\",\"type\":\"long\"},{\"name\":\"f32\",\"type\":\"float\"},{\"name\":\"f64\",\"type\":\"double\"},"
                + "{\"name\":\"flag\",\"type\":\"boolean\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"data\",\"type\":\"bytes\"},"
                + "{\"name\":\"note\",\"type\":[\"null\",\"string\"]},"
                + "{\"name\":\"address\",\"type\":{\"type\":\"record\",\"name\":\"ConnectRecord_address\",\"namespace\":\"\","
                + "\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
                + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
                + "{\"name\":\"counts\",\"type\":{\"type\":\"map\",\"values\":\"int\"}},"
                + "{\"name\":\"byId\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"ConnectRecord_byId_entry\","
                + "\"namespace\":\"\",\"fields\":[{\"name\":\"key\",\"type\":\"int\"},{\"name\":\"value\",\"type\":[\"null\","
                + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"ConnectRecord_byId_value_item\","
                + "\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}}]}]}}}]}",
                translator.fromConnectSchema(schema).toString());

        Struct value = new Struct(schema)
                .put("i8", (byte) 1).put("i16", (short) 2).put("i32", 3).put("i64", 4L)
                .put("f32", 5.5f).put("f64", 6.5).put("flag", true).put("name", "n")
                .put("data", new byte[] {7, 8})
                .put("address", new Struct(inner).put("city", "Graz"))
                .put("tags", List.of("a", "b"))
                .put("counts", Map.of("x", 9))
                .put("byId", Map.of(10, List.of(new Struct(inner).put("city", "Linz"))));

        GenericRecord record = (GenericRecord) translator.fromConnectData(schema, value);
        assertEquals(1, record.get("i8"));
        assertEquals(2, record.get("i16"));
        assertEquals(ByteBuffer.wrap(new byte[] {7, 8}), record.get("data"));
        assertEquals(null, record.get("note"));
        assertEquals(Map.of("x", 9), record.get("counts"));
        assertEquals("{\"i8\": 1, \"i16\": 2, \"i32\": 3, \"i64\": 4, \"f32\": 5.5, \"f64\": 6.5, \"flag\": true, \"name\": \"n\", "
                + "\"data\": \"\\u0007\\b\", \"note\": null, \"address\": {\"city\": \"Graz\"}, \"tags\": [\"a\", \"b\"], "
                + "\"counts\": {\"x\": 9}, \"byId\": [{\"key\": 10, \"value\": [{\"city\": \"Linz\"}]}]}", record.toString());
        assertEquals(true, GenericData.get().validate(translator.fromConnectSchema(schema), record));
    }
}
