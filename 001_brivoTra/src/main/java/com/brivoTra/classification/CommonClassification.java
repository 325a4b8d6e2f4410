/*
 * Maps a scanned code string to a folder path, falling back to "Others". Dash-separated codes
 * resolve a four-character product ID to a folder plus a chapter suffix, while slash or plain
 * codes resolve configured customer IDs to KYC or Invoice folders. A missing product record is
 * created on first match, and init must fill the shared customer list before getFolder runs.
 */
package com.brivoTra.classification;

import com.brivoTra.configurations.EnvironmentProperties;
import com.brivoTra.models.ProductDetails;
import com.brivoTra.models.Users;
import com.brivoTra.userManager.IUserMangerDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonClassification implements BaseClassification,IClassifications {
		
	@Autowired
	private IClassificationDaoImpl iClassificationDaoImpl;

	@Autowired
	private EnvironmentProperties enviProps;
	
	@Autowired
	private IUserMangerDao iUserMangerDao;
	
	/**
	 * Static fallback folders keyed by product ID, consulted only when the DAO returns no record
	 * for that ID.
	 */
	static Map<String, String> map = new HashMap<>();
	
	static List<String> customerIds = new ArrayList<>(); 
	
	static {
		map.put("1001", "Harry-Porter");
		map.put("1002", "Java");
		map.put("1003", "Myth-space");
	}
	
	@PostConstruct
	public void init() {
		String ids = enviProps.getcustomerIds();
		if (ids != null && ids.contains(",")) {
			customerIds = Arrays.asList(ids.split(","));
		} else {
			customerIds.add(ids);
		}
	}
	
	@Override
	public String getFolder(String qrCode) {
		// Dash form, e.g. "b'C3-1001AB'": part 0 becomes "C3" and chap becomes "/Chapter-3". Part
		// 1 loses its last two characters to give "1001A" and is then cut to "1001", the product
		// ID.
		String[] productValue = qrCode.split("-");
		if (productValue.length > 1) {
			productValue[0] = productValue[0].replace("b'", "");
			productValue[1] = productValue[1].substring(0, productValue[1].length() - 2);
			String chap = productValue[0].toLowerCase().replace("c", "/Chapter-");
			productValue[1] = productValue[1].substring(0,4);
			ProductDetails productdetail = iClassificationDaoImpl.getFolderByProductId(productValue[1]);

			// A map hit with no stored record is saved first, so the next lookup for that ID is
			// answered by the DAO.
			if (productdetail == null && map.get(productValue[1]) != null) {
				productdetail = new ProductDetails();
				productdetail.setProductId(productValue[1]);
				productdetail.setProductFolder(map.get(productValue[1]));
				productdetail.setDeleted(false);
				iClassificationDaoImpl.createProduct(productdetail);
				return productdetail.getProductFolder()+chap;
			} else if(productdetail!=null) {
				return productdetail.getProductFolder()+chap;
			}
			return "Others";
		}else {
			// For "X/kyc" where X is a configured customer, the result is "X/KYC", and any other
			// second segment gives "X/Invoice". A customer with no product record and no user
			// record gives "Others".
			if(qrCode.contains("/")) {
				productValue = qrCode.split("/");
				if(customerIds.contains(productValue [0])) {
					ProductDetails productdetail = iClassificationDaoImpl.getFolderByProductId(productValue[0]);
					if (productdetail == null ) {
						Users user=iUserMangerDao.getUserByUserId(productValue[0]);
						if(user==null) {
							return "Others";
						}
						productdetail = new ProductDetails();
						productdetail.setProductId(productValue[0]);
						productdetail.setProductFolder(productValue[0]);
						productdetail.setDeleted(false);
						iClassificationDaoImpl.createProduct(productdetail);
					}if(!(productValue.length <= 1)) {
						if(productValue[1].equals("kyc")) {
							return productValue[0]+"/KYC";
						}
					}return productValue[0]+"/Invoice";
				}
			}else if(customerIds.contains(productValue [0])) {
				return productValue [0]+"/Invoice";
			}
		}
		return "Others";
	}
	
	@Override
	public String getFormattedBarcode(String qrCode) {
		// "b'X!1001!kyc'" drops the part before the first "!", joins the rest as "1001/kyc'" and
		// cuts at the quote, giving "1001/kyc".
		String[] productValue = qrCode.split("!");
		if (productValue.length > 1) {
			List<String> al = new LinkedList<String>(Arrays.asList(productValue));
			al.remove(0);
			String value = String.join("/", al);
			return value.split("\'")[0];
		}
		else
		{
			if(qrCode.contains("/")) {
				return qrCode.split("'")[0];
			}else {
				return qrCode;
			}
		}
		
	}

	@Override
	public String getFolderNew(String qrCode) {
		return getFolder(qrCode);
	}


}
