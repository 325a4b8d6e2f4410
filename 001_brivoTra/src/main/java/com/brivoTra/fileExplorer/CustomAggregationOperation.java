/*
 * Lets a hand-built BSON stage document, such as a raw $match or $group, join a Spring Data
 * MongoDB aggregation pipeline.
 */
package com.brivoTra.fileExplorer;

import org.bson.Document;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperationContext;

public class CustomAggregationOperation implements AggregationOperation {
    private Document operation;
    public CustomAggregationOperation(Document operation) {
        this.operation = operation;
    }
 
    @Override
    public Document toDocument(AggregationOperationContext aggregationOperationContext) {
        // The context maps field names in the stored stage each time the pipeline is rendered.
        return aggregationOperationContext.getMappedObject(operation);
    }
}
