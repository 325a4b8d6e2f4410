/*
 * Classifies slash-separated codes by product ID alone and strips wrapper characters from raw
 * barcodes.
 */
package com.brivoTra.classification;

import com.brivoTra.models.ProductDetails;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LowcodeClassification implements BaseClassification, IClassifications {

	private static final Logger logger = LoggerFactory.getLogger(LowcodeClassification.class);

	@Autowired
	private IClassificationDaoImpl iClassificationDaoImpl;

	
	@Override
	public String getFolder(String qrCode) {
		// The second segment is the product ID. A code with no "/" or a null record from the DAO
		// throws inside the try, which logs the code and returns "Others".
		String[] productValue = qrCode.split("/");

		try {
			ProductDetails productdetail = iClassificationDaoImpl.getFolderByProductId(productValue[1]);
			
			return productdetail.getProductFolder();
			
			
		} catch (Exception e) {

		logger.info("barcode is {}, splitted length is {};", qrCode, productValue.length );
		
		return "Others";

		}

	}
	
	@Override
	public String getFormattedBarcode(String qrCode) {
		// Without "!", the first two characters and the last one are removed, e.g. "b'abc'" gives
		// "abc". The code must therefore be at least three characters long.
		String[] productValue = qrCode.split("!");
		if (productValue.length > 1) {
			List<String> al = new LinkedList<String>(Arrays.asList(productValue));
			al.remove(0);
			return String.join("/", al).split("\'")[0];

		}

		else
			return  qrCode.substring(2, qrCode.length() - 1);

	}


	@Override
	public String getFolderNew(String qrCode) {
		return getFolder(qrCode);
	}


}
