/*
 * On a schedule, by default 01:30 each day, this finds every file record of one fixed user. It
 * marks each one as deleted and saves it back through the document DAO, except for one fixed file
 * id.
 */
package com.brivoTra.scheduler.disposable;

import com.brivoTra.documentlist.dao.DocumentListDaoImpl;
import com.brivoTra.models.MainFIleData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoDeleteFiles {

	@Autowired
	private DocumentListDaoImpl documentListDao;

	private static final String TARGET_USER_ID = "68258f2e77fe313dd9278fe9";
	private static final String EXCLUDED_FILE_ID = "68259c5577fe3171a22ec3e9";

	// runs on the cron of setting disposable.delete.cron
	@Scheduled(cron = "${disposable.delete.cron:0 30 1 * * *}")
	public void deleteFiles() {
		List<MainFIleData> fileList = documentListDao.getMainFileDataListByUser(TARGET_USER_ID);

		// If the lookup returns null or an empty list, the run ends without saving anything.
		if (fileList == null || fileList.isEmpty()) {
			return;
		}

		for (MainFIleData file : fileList) {
			// Null entries and entries without an id are skipped. Ids are compared in their string
			// form, so EXCLUDED_FILE_ID must match that form exactly to be spared.
			if (file != null && file.get_id() != null && !file.get_id().toString().equals(EXCLUDED_FILE_ID)) {
				file.setIsDeleted(true);
				documentListDao.save(file);
			}
		}
	}
}
