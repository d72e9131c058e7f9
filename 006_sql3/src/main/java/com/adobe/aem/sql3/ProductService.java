package com.adobe.aem.sql3;

/*
 * Interface to ingest product data
 */
public interface ProductService {

	/**
	 * Every product field, price included, is passed as a String; the int result's meaning depends
	 * on the implementation.
	 */
	public int injestProdData(String prodId, String prodName, String prodDesc, String prodPrice, String prodCategory,
			String prodImage);
}
