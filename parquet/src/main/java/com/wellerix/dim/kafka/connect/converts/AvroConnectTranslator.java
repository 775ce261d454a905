/*
 * Converts Kafka Connect schemas into Avro schemas, and Connect values into values that fit those
 * schemas. The public value method builds the Avro schema first. It then walks the value, the
 * Connect schema and the Avro schema together, so each nested value is shaped against its matching
 * Avro part. Unnamed records take their name from a path that starts at "ConnectRecord" and grows
 * with "_item", "_key", "_value", "_entry" or "_" plus a field name. The schema pass and the value
 * pass must therefore branch the same way.
 */
package com.wellerix.dim.kafka.connect.converts;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

/**
 * Translates Connect schemas and values into Avro ones. Optional schemas become unions with null;
 * INT8 and INT16 become Avro ints; maps whose keys are not strings become arrays of key and value
 * records; a struct without a name is named after its place in the top-level record.
 */
public class AvroConnectTranslator {

    private static final String TOP_LEVEL_RECORD_NAME = "ConnectRecord";
    /**
     * INT8 and INT16 both widen to Avro INT, because Avro has no narrower integer type. Every
     * Connect type other than ARRAY, MAP and STRUCT has an entry here.
     */
    private static final Map<Schema.Type, org.apache.avro.Schema.Type> PRIMITIVE_TYPES = Map.of(
            Schema.Type.INT8, org.apache.avro.Schema.Type.INT,
            Schema.Type.INT16, org.apache.avro.Schema.Type.INT,
            Schema.Type.INT32, org.apache.avro.Schema.Type.INT,
            Schema.Type.INT64, org.apache.avro.Schema.Type.LONG,
            Schema.Type.FLOAT32, org.apache.avro.Schema.Type.FLOAT,
            Schema.Type.FLOAT64, org.apache.avro.Schema.Type.DOUBLE,
            Schema.Type.BOOLEAN, org.apache.avro.Schema.Type.BOOLEAN,
            Schema.Type.STRING, org.apache.avro.Schema.Type.STRING,
            Schema.Type.BYTES, org.apache.avro.Schema.Type.BYTES);

    /**
     * The starting path makes an unnamed top-level struct "ConnectRecord" and a nested unnamed
     * field struct "ConnectRecord_address".
     */
    public org.apache.avro.Schema fromConnectSchema(Schema schema) {
        return fromConnectSchema(schema, TOP_LEVEL_RECORD_NAME);
    }

    public Object fromConnectData(Schema schema, Object value) {
        // The Avro schema is rebuilt on every call, then used to shape the value.
        return fromConnectData(schema, fromConnectSchema(schema), value);
    }

    private org.apache.avro.Schema fromConnectSchema(Schema schema, String path) {
        org.apache.avro.Schema avroSchema;
        switch (schema.type()) {
            case ARRAY:
                // Element records get the "_item" suffix, so the optional array of address structs
                // under byId becomes "ConnectRecord_byId_value_item".
                avroSchema = org.apache.avro.Schema.createArray(fromConnectSchema(schema.valueSchema(), path + "_item"));
                break;
            case MAP:
                // Avro map keys are strings, so only a required STRING key becomes an Avro map.
                // Optional string keys and all other key types become an array of entry records.
                if (schema.keySchema().type() == Schema.Type.STRING && !schema.keySchema().isOptional()) {
                    avroSchema = org.apache.avro.Schema.createMap(fromConnectSchema(schema.valueSchema(), path + "_value"));
                } else {
                    // For field byId the entry record is "ConnectRecord_byId_entry", with fields
                    // "key" and "value".
                    avroSchema = org.apache.avro.Schema.createArray(org.apache.avro.Schema.createRecord(path + "_entry", null, null, false, List.of(
                            new org.apache.avro.Schema.Field("key", fromConnectSchema(schema.keySchema(), path + "_key")),
                            new org.apache.avro.Schema.Field("value", fromConnectSchema(schema.valueSchema(), path + "_value")))));
                }
                break;
            case STRUCT:
                List<org.apache.avro.Schema.Field> fields = new ArrayList<>();
                for (Field field : schema.fields()) {
                    fields.add(new org.apache.avro.Schema.Field(field.name(), fromConnectSchema(field.schema(), path + "_" + field.name())));
                }
                // A Connect name such as "com.example.Order" becomes record Order in namespace
                // com.example. Unnamed structs take the path instead.
                avroSchema = org.apache.avro.Schema.createRecord(schema.name() != null ? schema.name() : path, schema.doc(), null, false, fields);
                break;
            default:
                avroSchema = org.apache.avro.Schema.create(PRIMITIVE_TYPES.get(schema.type()));
        }
        // NULL is put first in the union, so the real schema is always at index 1. fromConnectData
        // reads that index.
        return schema.isOptional()
                ? org.apache.avro.Schema.createUnion(org.apache.avro.Schema.create(org.apache.avro.Schema.Type.NULL), avroSchema)
                : avroSchema;
    }

    private Object fromConnectData(Schema schema, org.apache.avro.Schema avroOrUnionSchema, Object value) {
        // A null value becomes null whatever the schema, which fills the null branch of an
        // optional field.
        if (value == null) {
            return null;
        }
        org.apache.avro.Schema avroSchema = avroOrUnionSchema.getType() == org.apache.avro.Schema.Type.UNION
                ? avroOrUnionSchema.getTypes().get(1) : avroOrUnionSchema;
        switch (schema.type()) {
            case INT8:
            case INT16:
                // Byte and short values become int to match the widened Avro INT.
                return ((Number) value).intValue();
            case BYTES:
                // Avro generic data represents bytes as ByteBuffer, so byte arrays are wrapped; a
                // value that is already a ByteBuffer passes through.
                return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
            case ARRAY:
                List<Object> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(fromConnectData(schema.valueSchema(), avroSchema.getElementType(), item));
                }
                return items;
            case MAP:
                // The Avro schema type repeats the choice made in fromConnectSchema, so the value
                // form always matches its schema.
                if (avroSchema.getType() == org.apache.avro.Schema.Type.MAP) {
                    // LinkedHashMap keeps the source map's iteration order; keys here are required
                    // strings.
                    Map<String, Object> map = new LinkedHashMap<>();
                    ((Map<?, ?>) value).forEach((key, item) ->
                            map.put((String) key, fromConnectData(schema.valueSchema(), avroSchema.getValueType(), item)));
                    return map;
                }
                org.apache.avro.Schema entrySchema = avroSchema.getElementType();
                List<Object> entries = new ArrayList<>();
                ((Map<?, ?>) value).forEach((key, item) -> {
                    // Each map entry becomes its own record holding the converted key and value.
                    GenericRecord entry = new GenericData.Record(entrySchema);
                    entry.put("key", fromConnectData(schema.keySchema(), entrySchema.getField("key").schema(), key));
                    entry.put("value", fromConnectData(schema.valueSchema(), entrySchema.getField("value").schema(), item));
                    entries.add(entry);
                });
                return entries;
            case STRUCT:
                Struct struct = (Struct) value;
                GenericRecord record = new GenericData.Record(avroSchema);
                for (Field field : schema.fields()) {
                    // struct.get returns null for an unset optional field, which then takes the
                    // null branch.
                    record.put(field.name(), fromConnectData(field.schema(), avroSchema.getField(field.name()).schema(), struct.get(field)));
                }
                return record;
            default:
                // The remaining primitives already have Avro-compatible Java types.
                return value;
        }
    }
}
