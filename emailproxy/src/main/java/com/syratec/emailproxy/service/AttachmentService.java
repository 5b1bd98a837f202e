/*
 * Records an email attachment as a row in the customer's file uploads table. A write DAO for the
 * tenant is opened with try-with-resources, so the connection is closed whether the insert
 * succeeds or fails. The stored path is built as the social item id and the file name joined by a
 * slash, and the current time in epoch milliseconds is stored with the row.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class AttachmentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentService.class);

    public boolean addToFileUploads(final long tenantId, final EmailBodyPart attachment,
                                    final String fileName, final String socialItemId) {

        LOGGER.debug("Adding attachment to file_uploads DB");

        try (F9JdbcDao sccDao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId,
                DBConnType.WRITE_CONN)) {

            // For socialItemId "abc" and fileName "report.pdf" the stored path is
            // "abc/report.pdf"; the parameters must stay in the order the insert statement
            // expects.
            sccDao.update(
                    EmailProxySQL.INSERT_SCC_FILE_UPLOADS,
                    new Object[]{attachment.getUploadId(), tenantId,
                    fileName, String.format("%s/%s", socialItemId, fileName),
                    attachment.getSize(), System.currentTimeMillis(), socialItemId});
        }
        catch (Exception e) {
            LOGGER.error("Failed to insert attachment to file_uploads DB", e);
            // The failure is logged and then rethrown, so the method never returns false; a true
            // result means the insert completed.
            throw e;
        }
        LOGGER.debug("Successfully inserted attachment to file_uploads DB");
        return true;
    }
}
