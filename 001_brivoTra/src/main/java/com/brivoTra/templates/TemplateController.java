/*
 * Exposes the template REST endpoints under /template, where each handler binds request parameters
 * or a JSON body and passes them straight to the injected TemplateServiceImpl, which does all the
 * work. Most results go back as the response body. The file download endpoint writes the service's
 * bytes to the servlet response itself. The controller holds no state beyond the injected service,
 * so its endpoints can be called in any order.
 */
package com.brivoTra.templates;

import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorCodes;
import com.brivoTra.models.TemplateVo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value ="/template")
public class TemplateController {
	
	@Autowired
	private TemplateServiceImpl templateServiceImpl;
	
	/**
	 * The JSON body is bound to a TemplateVo, and whatever object the service returns is sent back
	 * as JSON, so callers should read ids and other values from the response rather than from what
	 * they sent.
	 */
	@RequestMapping(value = "/save",method = RequestMethod.POST)
	public TemplateVo saveOrUpdateUser(@RequestBody TemplateVo templateVo) throws IOException {
		return templateServiceImpl.saveTemplate(templateVo);
	}
	
	/**
	 * This endpoint takes the type as a String and calls the one-argument service overload, unlike
	 * getTemplatesByType below, which takes a numeric type code plus paging values.
	 */
	@RequestMapping(value = "/getTemplates",method = RequestMethod.GET)
	public List<TemplateVo> getTemplates(@RequestParam(value="type") String type) {
		return templateServiceImpl.getTemplatesByType(type);
	}
	
	/**
	 * Both skip and limit are required request parameters and are passed unchanged to the service
	 * for paging.
	 */
	@RequestMapping(value = "/get-all-Templates",method = RequestMethod.GET)
	public List<TemplateVo> getAllTemplates(@RequestParam(value="skip") Integer skip, @RequestParam(value="limit") Integer limit) {
		return templateServiceImpl.getAllTemplates(skip,limit);
	}
	
	@RequestMapping(value = "/getTemplatesByType",method = RequestMethod.GET)
	public List<TemplateVo> getTemplatesByType(@RequestParam(value="skip") Integer skip, @RequestParam(value="limit") Integer limit, @RequestParam(value="type") Integer type) {
		return templateServiceImpl.getTemplatesByType(skip,limit,type);
	}
	
	/**
	 * Counts are asked for by the same kind of numeric type code that the paged type endpoint
	 * takes.
	 */
	@RequestMapping(value = "/get-template-count",method = RequestMethod.GET)
	public Integer getTemplatesCount(@RequestParam(value="type") Integer type) {
		return templateServiceImpl.getTemplatesCount(type);
	}
	
	@RequestMapping(value = "/getTemplate-by-Id",method = RequestMethod.GET)
	public TemplateVo getTemplateById(@RequestParam(value="templateId") String templateId) {
		return templateServiceImpl.getTemplateById(templateId);
	}
	
	
	/**
	 * All four parts are required, so Spring rejects a request missing the file or any of the
	 * three text parameters before the service is called.
	 */
	@RequestMapping(value = "/save-Template-file",method = RequestMethod.POST)
	public void saveTemplateFile(@RequestParam(value="file") MultipartFile file ,
			@RequestParam(value="templateType") String templateType,@RequestParam(value="templateName") String templateName,
			@RequestParam(value="templateId") String templateId) throws DVException  {
		templateServiceImpl.saveTemplateFile(file, templateType, templateName, templateId);
	}
	
	@RequestMapping(value = "/template-edit-file", method = RequestMethod.GET)
	public void previewDocument(@RequestParam(value = "templateId") String templateId,
			HttpServletRequest request, HttpServletResponse response) throws DVException {
		// Any exception from fetching or writing, including a null byte array, is replaced by a
		// DVException carrying RETRIVE_FILE_ERROR, so callers see a single error code.
		try {
			// The response is handed to the service before any bytes are written, so anything the
			// service sets on it comes ahead of the body.
			byte[] array = templateServiceImpl.getTemplateFile(templateId,response);
			// Try-with-resources closes the DataOutputStream, and with it the servlet output
			// stream, once the whole array has been written.
			try (DataOutputStream out = new DataOutputStream(response.getOutputStream())) {
				out.write(array, 0, array.length);
			} 
		}catch(Exception ex) {
			throw new DVException(ErrorCodes.RETRIVE_FILE_ERROR);
		}
	}
	
	@RequestMapping(value = "/deleteTemplate-by-Id",method = RequestMethod.GET)
	public void deleteTemplateById(@RequestParam(value="templateId") String templateId) {
		 templateServiceImpl.deleteTemplateById(templateId);
	}
	
	/**
	 * The free-form JSON map and the response both go to the service, and its String result
	 * becomes the response body.
	 */
	@RequestMapping(value = "/createDocument", method = RequestMethod.POST)
	public String handleTemplateValues(@RequestBody Map<String, Object> dto,
			HttpServletResponse response) throws DVException, IOException {
		return templateServiceImpl.setFieldValues(dto, response);
	}
	
	/**
	 * The templateName parameter is bound to a variable named userName, and the boolean comes
	 * straight from the service.
	 */
	@RequestMapping(value ="/checkDuplicateTemplateName" , method = RequestMethod.GET)
	public boolean checkDuplicateUserName(@RequestParam(value="templateName") String userName) {
		return templateServiceImpl.checkDuplicateUserByUserName(userName);
	}
	
	@GetMapping("/getSequence")
	public Integer getTemplateSequenceNumber() {
		return templateServiceImpl.getTemplateSequenceNumber();
	}
	
	/**
	 * Spring writes the returned byte array as the response body, while the service also receives
	 * the response object.
	 */
	@PostMapping("/previewTemplate")
	public byte[] generateSignedPDF(@RequestBody Map<String, Object> dto, HttpServletResponse response)
			throws DVException, IOException {
		return templateServiceImpl.previewTemplate(dto, response);
	}
	
}
