/*
 * Builds the ObjectBox schema for the single LogEntry entity as a byte array and returns a store
 * builder loaded with that schema and the LogEntry_ metadata; the caller finishes configuring the
 * builder and creates the store from it.
 */
package com.velsarel.kioskbrowser.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(LogEntry_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity and last property ids, each with its long uid, must match the entity and
        // the highest property id declared below: entity 8 and property 4, the id field.
        modelBuilder.lastEntityId(8, 4097021008304786019L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntityLogEntry(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityLogEntry(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("LogEntry");
        entityBuilder.id(8, 4097021008304786019L).lastPropertyId(4, 2563538946041928622L);
        entityBuilder.property("id", PropertyType.Long)
                .id(4, 2563538946041928622L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("logged", PropertyType.Date)
                .id(2, 707528312102977879L);
        entityBuilder.property("message", PropertyType.String)
                .id(3, 8005828179151854606L);
        entityBuilder.entityDone();
    }
}
