package com.brivoTra.fileUtils;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.MainFIleData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentUtilis {

	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	/**
	 * This method will return the path of folders which contains the file based on
	 * the document Id.
	 * 
	 * @param documentId
	 * @return folderPath
	 */
	public String getFolderPathFromDocumentId(String documentId) {
		MainFIleData metadata = iDocumentViewerDao.getMainFileDataById(documentId);
		String path = "";
		if (metadata.getGroupName() != null && !"".equals(metadata.getGroupName())) {
			path = metadata.getGroupName();
		}
		if (metadata.getSubGroupName() != null && !"".equals(metadata.getSubGroupName())) {
			path += "/" + metadata.getSubGroupName();
		}

		return path;
	}

}
