/*
 * Runs the MongoDB queries behind bulk upload records, through MongoOperations on
 * BulkUploadDetails documents. The listing, search and count queries exclude documents whose
 * isDeleted is true; with $ne, documents that lack the field still match. Listing and searches
 * come in two shapes, admin queries over all uploaders and per-user queries tied to a username,
 * and the service chooses between them. Scanned-date searches turn a yyyy-MM-dd string into a UTC
 * day range through the private start and end helpers. The count methods reuse the same criteria
 * but load every match and take the list size.
 */
package com.brivoTra.bulkupload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class BulkUploadDaoImp implements IBulUploadDao {

	private static final Logger log = LoggerFactory.getLogger(BulkUploadDaoImp.class);

	@Autowired
	private MongoOperations mongoOperations;

	@Override
	public BulkUploadDetails saveBulkUploadDetails(BulkUploadDetails details) {
		// MongoOperations.save inserts or replaces by _id and sets a generated id on the object,
		// so the returned instance is the argument itself, now carrying its _id.
		mongoOperations.save(details);
		return details;
	}

	@Override
	public List<BulkUploadDetails> getListOfBulkUploadDetails(Integer skip, Integer limit, String username,
			boolean isAdmin) {
		Query query = new Query();
		Criteria criteria = Criteria.where("isDeleted").ne(true);
		// Non-admins see only records whose scannedBy equals their own username; admins see every
		// non-deleted record.
		if (!isAdmin) {
			criteria = criteria.and("scannedBy").is(username);
		}
		query.addCriteria(criteria);
		query.with(Sort.by(Sort.Order.desc("scannedDate")));

		// Results come newest first; a limit of 0 leaves the query unlimited, which the service's
		// count path relies on.
		query.skip(skip).limit(limit);
		return mongoOperations.find(query, BulkUploadDetails.class);
	}

	@Override
	public List<BulkUploadDetails> fetchBulkUploadDetatilsByScannedBy(String searchWord, Integer skip, Integer limit) {
		log.info("fetching bulkUploadDetails by the filed ScannedBy for the searchWord {}", searchWord);
		return fetchBulkUploadDetailsByField("scannedBy", searchWord, skip, limit);

	}

	@Override
	public List<BulkUploadDetails> fetchBulkUploadDetailsByStatus(String searchWord, Integer skip, Integer limit) {
		log.info("fetching bulkUploadDetails by the filed Status for the searchWord {}", searchWord);
		return fetchBulkUploadDetailsByField("status", searchWord, skip, limit);
	}

	@Override
	public List<BulkUploadDetails> fetchBulkUploadDetailsByScannedDate(String scannedDate, Integer skip, Integer limit)
			throws ParseException {

		Query query = getBulkUploadDetailsByScannedDateQuery(scannedDate);
		// A null query means the date string could not be parsed, so an empty list is returned
		// instead of an exception.
		if (query != null) {
			query.with(Sort.by(Sort.Order.desc("scannedDate")));
			return mongoOperations.find(query.skip(skip).limit(limit), BulkUploadDetails.class);
		}

		return Collections.emptyList();

	}

	@Override
	public BulkUploadDetails getBulkUploadDetailsById(String id) {

		log.info("bulk details will be get by Id : {}", id);
		// No isDeleted condition here, so a deleted record is still found by id; findOne gives
		// null when nothing matches.
		Query query = new Query(Criteria.where("_id").is(id));

		return mongoOperations.findOne(query, BulkUploadDetails.class);
	}

	/**
	 * 
	 * @return A query configured to fetch BulkUploadDetails based on the provided
	 *         scannedDate filter.
	 */
	@Nullable
	private Query getBulkUploadDetailsByScannedDateQuery(String scannedDate) {
		log.info("Generating the query of bulkDetails by ScannedDateFilter for scannedDate {}", scannedDate);
		try {
			// Parsing uses the JVM default time zone; the helpers format the date back in that
			// same zone, recovering the same calendar day before pinning it to UTC.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = formatter.parse(scannedDate);
			Date startOfDay = getStartOfDay(date);
			Date endOfDay = getEndOfDay(date);
			Query query = new Query();
			// The range runs from UTC midnight of the given day up to, but not including,
			// 23:59:59.999 UTC of that day.
			return query.addCriteria(Criteria.where("scannedDate").gte(startOfDay).lt(endOfDay)
					.and("isDeleted").ne(true));

		} catch (ParseException e) {
			log.error("Error happenend while getting bulkUploadDetails for the date {}", scannedDate);
		}
		// Reached only after a ParseException; callers treat null as no matches.
		return null;
	}

	/**
	 * 
	 * @return start date for the bulkDetails scannedDate
	 */
	private Date getStartOfDay(Date date) {
		log.info("Generating the start date for the BulkDetails for the date {}", date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The day string gets a literal midnight time and a Z suffix, so parsing with the X
			// zone pattern yields UTC midnight of that day rather than local midnight.
			String startOfDayStr = sdf.format(date) + "T00:00:00.000Z";
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(startOfDayStr);
		} catch (ParseException e) {
		}
		// Fallback on parse failure is the epoch.
		return new Date(0);
	}

	/**
	 * 
	 * @return end date for the bulkDetails scannedDate
	 */
	private Date getEndOfDay(Date date) {
		log.info("Generating the end date for the BulkDetails for the date {}", date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Append the end of day time
			String endOfDayStr = sdf.format(date) + "T23:59:59.999Z";
			// Parsed with the same X pattern as the start, so the end is the last millisecond of
			// the day in UTC.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(endOfDayStr);
		} catch (ParseException e) {
		}
		// Fallback on parse failure is the current time.
		return new Date();
	}

	@Override
	public Integer getBulkUploadDetailsByScannedDateCount(String scannedDate) {
		Query query = getBulkUploadDetailsByScannedDateQuery(scannedDate);
		if (query != null)
			return mongoOperations.find(query, BulkUploadDetails.class).size();
		log.info("Query is null so return zero as count for the ScannedDate {}", scannedDate);
		return 0;
	}

	/**
	 * 
	 * @param fieldName  The field name to search (ScannedBy or Status).
	 * @param searchWord The search term related to the field.
	 * @param skip       The number of documents to skip before starting to return
	 *                   results.
	 * @param limit      The maximum number of results to return.
	 * @return List<BulkUploadDetails> A list of BulkUploadDetails matching the
	 *         search criteria.
	 */
	public List<BulkUploadDetails> fetchBulkUploadDetailsByField(String fieldName, String searchWord, Integer skip,
			Integer limit) {

		Query query = getBulkUploadDetailsByFieldQuery(fieldName, searchWord);

		// Sorted newest first by scannedDate before paging, so skip and limit walk the same order
		// across requests.
		query.with(Sort.by(Sort.Order.desc("scannedDate"))).skip(skip).limit(limit);

		return mongoOperations.find(query, BulkUploadDetails.class);

	}

	/**
	 * 
	 * @return A query configured to fetch BulkUploadDetails based on the provided
	 *         field filter.
	 */
	@NotNull
	private Query getBulkUploadDetailsByFieldQuery(String fieldName, String searchWord) {
		// Pattern.quote makes the search word a literal substring, so regex characters in it have
		// no special meaning; matching ignores case, e.g. "pro" matches "Processing" and "IN
		// PROGRESS".
		Pattern regex = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE);
		Criteria searchCriteria = Criteria.where(fieldName).regex(regex);
		Criteria deletionCriteria = Criteria.where("isDeleted").ne(true);
		Criteria combinedCriteria = new Criteria().andOperator(searchCriteria, deletionCriteria);
		return new Query(combinedCriteria);
	}

	@Override
	public Integer getBulkUploadDetailsByFieldCount(String fieldName, String searchWord) {
		Query query = getBulkUploadDetailsByFieldQuery(fieldName, searchWord);
		// Same criteria as the paged search but with no skip or limit; every match is fetched and
		// the list size is returned.
		return mongoOperations.find(query, BulkUploadDetails.class).size();
	}

	@Override
	public Integer getCount() {
		// Total of non-deleted records across all uploaders, with no user restriction.
		Query query = new Query(Criteria.where("isDeleted").ne(true));
		return mongoOperations.find(query, BulkUploadDetails.class).size();
	}

	public List<BulkUploadDetails> fetchBulkUploadDetatilsByScannedByAndUser(String scannedBy, String username,
			Integer skip, Integer limit) {
		Query query = new Query();
		// Both conditions test scannedBy, so results come back only when the requested name equals
		// the caller's username; otherwise the list is empty. No sort is applied.
		query.addCriteria(new Criteria().andOperator(Criteria.where("scannedBy").is(scannedBy),
				Criteria.where("scannedBy").is(username), Criteria.where("isDeleted").ne(true)));
		query.skip(skip).limit(limit);
		return mongoOperations.find(query, BulkUploadDetails.class);
	}

	public List<BulkUploadDetails> fetchBulkUploadDetailsByStatusAndUser(String status, String username, Integer skip,
			Integer limit) {
		Query query = new Query();
		// Unlike the admin status search, this is an exact, case-sensitive match on status, and no
		// sort is applied.
		query.addCriteria(Criteria.where("status").is(status).and("scannedBy").is(username).and("isDeleted").ne(true));
		query.skip(skip).limit(limit);
		return mongoOperations.find(query, BulkUploadDetails.class);
	}

	public List<BulkUploadDetails> fetchBulkUploadDetailsByScannedDateAndUser(String scannedDate, String username,
			Integer skip, Integer limit) throws ParseException {
		// An unparseable date throws ParseException to the caller here, whereas the admin date
		// search returns an empty list.
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse(scannedDate);

		Query query = new Query();
		query.addCriteria(Criteria.where("scannedDate").gte(getStartOfDay(date)).lt(getEndOfDay(date))
				.and("scannedBy").is(username).and("isDeleted").ne(true));
		query.skip(skip).limit(limit);
		return mongoOperations.find(query, BulkUploadDetails.class);
	}

	@Override
	public List<BulkUploadDetails> getListOfBulkUploadDetails(Integer skip, Integer limit) {
		return null;
	}
}
