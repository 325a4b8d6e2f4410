/*
 * Spring Data MongoDB document stored in PRODUCT_DETAILS, holding one product id, a list of
 * product ids, a folder name and a deleted flag, each set and read independently through plain
 * accessors.
 */
package com.brivoTra.models;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Model class to store the ProductDetails
 */
@Document(collection = "PRODUCT_DETAILS")
public class ProductDetails {

    /**
     * Has no accessor; Spring Data fills it through field access and generates an ObjectId on
     * insert when it is null.
     */
    @Id
    private ObjectId _id;
    private List<String> productIdList;
    private String productId;
    private String productFolder;
    private boolean isDeleted;

    public List<String> getProductIdList() {
        return productIdList;
    }

    /**
     * Replaces the whole list; the parameter named productId is the list, and the separate
     * productId field is left untouched.
     */
    public void setProductIdList(List<String> productId) {
        this.productIdList = productId;
    }

    public String getProductFolder() {
        return productFolder;
    }

    public void setProductFolder(String productFolder) {
        this.productFolder = productFolder;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
