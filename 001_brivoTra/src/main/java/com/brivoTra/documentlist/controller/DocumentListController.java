/*
 * Exposes document-list endpoints under /listview, each delegating to the injected
 * DocumentListServiceImpl and returning its result as the response body. Listing is paged by skip
 * and limit, and a separate count endpoint takes the same filter body, so a client can fetch a
 * page and the total with one request object. The sample endpoint builds its answer itself without
 * calling the service.
 */
package com.brivoTra.documentlist.controller;

import com.brivoTra.documentlist.service.DocumentListServiceImpl;
import com.brivoTra.models.DocumentListSideViewResponse;
import com.brivoTra.models.DocumentListViewRequestVo;
import com.brivoTra.models.FieldType;
import com.brivoTra.models.FilePropertiesVo;
import com.brivoTra.models.QRResponseVo;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/listview")
public class DocumentListController {
	
	private static final Logger log = LoggerFactory.getLogger(DocumentListController.class);

	/**
	 * The field shares its type's name. In calls such as DocumentListServiceImpl.getDocuments,
	 * Java resolves the name to this injected field rather than the class, so these are instance
	 * calls.
	 */
	@Autowired
	private DocumentListServiceImpl DocumentListServiceImpl;

	/**
	 * skip and limit are required query parameters; if either is missing, Spring rejects the
	 * request with 400 before the service runs.
	 */
	@PostMapping("/getList")
	public List<FilePropertiesVo> getDocuments(@RequestParam("skip") Integer skip, @RequestParam("limit") Integer limit, @RequestBody DocumentListViewRequestVo documentListViewRequestVo){
		return DocumentListServiceImpl.getDocuments(skip,limit,documentListViewRequestVo);
	}
	@PostMapping("/getFile-count")
	public long getDocumentsCount( @RequestBody DocumentListViewRequestVo documentListViewRequestVo){
		return DocumentListServiceImpl.getDocumentsCount(documentListViewRequestVo);
	}
	/**
	 * documentLinkId is optional and reaches the service as null when absent, while documentId is
	 * required.
	 */
	@GetMapping("/getOtherProperties")
	public DocumentListSideViewResponse getOtherProperties(@RequestParam(value = "documentLinkId",required = false) String documentLinkId, @RequestParam("documentId") String documenId){ 
		return DocumentListServiceImpl.getSideViewDetails(documentLinkId,documenId);
	}
	/**
	 * All four parameters are required. The service receives documentId first and
	 * documentVersionId second, the reverse of their declared order.
	 */
	@GetMapping("/getDocumentVersions")
	public List<FilePropertiesVo> getDocumentVersions(@RequestParam("documentVersionId") String documentVersionId, @RequestParam("documentId") String documenId, @RequestParam("groupId") String groupId, @RequestParam("subGroupId") String subGroupId){ 
		return DocumentListServiceImpl.getVersions((documenId),documentVersionId);
	}
	@GetMapping("/getDocumentTypes")
	public List<String> getDocumentTypes(){ 
		return DocumentListServiceImpl.getDocumentTypes();
	}

	/**
	 * Answers any documentId with a fixed two-entry metadata map, a name and an age, and only logs
	 * the id.
	 */
	@GetMapping("/sample")
	public QRResponseVo getQRResponseVo(@RequestParam("documentId") String documentId) {

		log.info("Document id-----------------> {}", documentId);
		QRResponseVo vo = new QRResponseVo();

		HashMap<String, Object> metadata = new HashMap<>();
		metadata.put("name", "jordan");
		metadata.put("age", 25);

		vo.setMetaData(metadata);
		return vo;
	}

	@GetMapping("/getAllFields")
	public List<FieldType> getAllFields() {
		return DocumentListServiceImpl.getAllFields();
	}
}
