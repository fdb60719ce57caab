/*
 * Queues built reports on disk and hands them out one at a time. The full data of each report goes
 * to caches/reports/<reportId>.json. The index caches/reports.json holds the ready entries and the
 * time each id was last sent. storeReports adds to both. popNextReport picks one report that is
 * old enough, removes it from the index, records the send time and deletes its data file. Every
 * file helper asserts that the caller holds the service's monitor, which the public methods take
 * by being synchronized.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ReportsManagementService {
	/**
	 * An index entry: everything about a ready report except its data.
	 */
	public static class ReadyReportInfo {
		protected ReadyReportInfo(String builtOn, String reportType, String reportId, String reportPublicId) {
			this.builtOn = builtOn;
			this.reportType = reportType;
			this.reportId = reportId;
			this.reportPublicId = reportPublicId;
		}
		
		public final String builtOn;
		public final String reportType;
		public final String reportId;
		public final String reportPublicId;
	}
	
	@UIModel
	public static class ReadyReport extends ReadyReportInfo {
		private ReadyReport(String builtOn, String reportType, String reportId, String reportPublicId, JsonObject reportData) {
			super(builtOn, reportType, reportId, reportPublicId);
			
			this.reportData = reportData;
		}
		
		public ReadyReport(String reportType, String reportId, String reportPublicId, JsonObject reportData) {
			this(DKUDateUtils.isoFormatLocalNow(), reportType, reportId, reportPublicId, reportData);
		}
		
		public ReadyReport(String reportName, JsonObject reportData) {
		    // Uses the one name as the type, the id and the public id.
		    this(reportName, reportName, reportName, reportData);
		}
		
		/**
		 * The copy has a null reportId but keeps builtOn, so it still carries the original build
		 * time rather than the current one.
		 */
		public ReadyReport cloneWithoutPrivateInfo() {
			return new ReadyReport(builtOn, reportType, null, reportPublicId, reportData);
		}
		
		public ReadyReportInfo asInfo() {
			return new ReadyReportInfo(builtOn, reportType, reportId, reportPublicId);
		}
		
		public final JsonObject reportData; 
	}
	
	public static class ReadyReportsFile {
		public Map<String, ReportsManagementService.ReadyReportInfo> ready = new HashMap<>();
		/**
		 * Entries stay here after the id leaves ready. A report stored again under the same id is
		 * then timed from its last send.
		 */
		public Map<String, Long> lastSends = new HashMap<>();
	}
	
	private File getReportsFile() {
		return DKUApp.getFile("caches", "reports.json");
	}
	
	private File getReportDataFile(String reportId) {
		return DKUApp.getFile("caches", "reports", reportId + ".json");
	}
	
	private void writeReadyData(ReadyReportsFile data) throws IOException {
		assert Thread.holdsLock(this);
		
		File readyReportsFile = getReportsFile();
		JSON.prettyToFile(data, readyReportsFile);
	}
	
	private ReadyReportsFile readReadyData() throws IOException {
		assert Thread.holdsLock(this);
		
		File readyReportsFile = getReportsFile();
		// If the index file does not exist, an empty index is returned, so the first store starts
		// from nothing.
		if (readyReportsFile.isFile()) {
			return JSON.parseFile(readyReportsFile, ReadyReportsFile.class);
		} else {
			return new ReadyReportsFile();
		}
	}
	
	private void writeReportData(ReadyReport reportData) throws IOException {
		assert Thread.holdsLock(this);
		
		File reportDataFile = getReportDataFile(reportData.reportId);
		JSON.prettyToFile(reportData, reportDataFile);
	}
	
	private ReadyReport readReportData(String reportId) throws IOException {
		assert Thread.holdsLock(this);

		File reportDataFile = getReportDataFile(reportId);
		if (reportDataFile.isFile()) {
			return JSON.parseFile(reportDataFile, ReadyReport.class);
		} else {
			// Null means the data file is gone. popNextReport treats this as a dangling index
			// entry.
			return null;
		}
	}
	
	private static boolean isLowPriority(String reportId) {
	    // Priority is decided by id prefix only. Every other id counts as high priority.
	    return reportId.startsWith("project-usage-summary") || reportId.startsWith("workspace-usage-summary"); 
	}
	
	public synchronized ReadyReport popNextReport() throws IOException {
		ReadyReportsFile data = readReadyData();
		
		// Ids that were never sent get 0 as their last send time, so with any realistic minAge
		// they count as old enough at once.
		List<Pair<String, Long>> readyToSend = data.ready.keySet().stream().map(k -> new Pair<>(k, data.lastSends.getOrDefault(k, 0l))).collect(Collectors.toList());
		
		// The default 604800000 ms is 7 days (604800000 / 86400000).
		long minAge = DKUApp.getParams().getLongParam("dip.reports.minAgeToSend", 604800000L);
		// With the default, a report last sent 8 days ago passes this filter. One sent 3 days ago
		// does not.
		List<Pair<String, Long>> oldEnough = readyToSend.stream().filter(e -> System.currentTimeMillis() - e.second >= minAge).collect(Collectors.toList());
		long highPrioCount = oldEnough.stream().filter(e -> !isLowPriority(e.first)).count();
		logger.infoV("Reports stats: readyToSend=%d oldEnoughToSend=%d highPriorityToSend=%d", readyToSend.size(), oldEnough.size(), highPrioCount);
		
		// High-priority reports sort before low-priority ones. Within the same priority, the
		// earliest last send comes first. For example, with e1 high and e2 low, the comparator
		// returns -1, so min picks e1.
		Pair<String, Long> selected = oldEnough.stream().min((e1, e2) -> {
			if (isLowPriority(e1.first) != isLowPriority(e2.first)) {
				return isLowPriority(e2.first)? -1 : 1;
			}
			
			return Long.compare(e1.second, e2.second);
		}).orElse(null);
		
		if (selected == null) {
			logger.info("No report is selected to send, not sending anything");
			return null;
		}
		
		if (isLowPriority(selected.first) && highPrioCount > 0) {
		    logger.warn("Sending a low-priority report whereas there are high-priority ones?!");
		}
		
		if (System.currentTimeMillis() - selected.second < minAge) {
			// Should not happen
			logger.warn("Selected a too-recent report?!");
		}
		
		String selectedKey = selected.first;
		
		logger.info("Selected report for send: " + selectedKey + ", last send=" + selected.second);
		// Only the in-memory index changes here. The branches below write it back.
		ReadyReportInfo info = data.ready.remove(selectedKey);
		logger.info("Sending " + JSON.log(info));
		
		try {
			ReadyReport ret = readReportData(selectedKey);
			if (ret == null) {
			    logger.warn("Report referenced in list, but file was deleted");
			    // The missing report is dropped from the index without recording a send time.
			    writeReadyData(data);
			    return null;
			}
			// Records the send time, deletes the data file and saves the index, all before the
			// report is returned.
			deleteKeyFromReadyReportsFile(data, selectedKey);
			return ret;
		} catch (JsonParseException e) {
			String reportDataFileContent = DKUFileUtils.fileToString(getReportDataFile(selectedKey));
			deleteKeyFromReadyReportsFile(data, selectedKey);
			throw new RuntimeException("Unable to read report", new RuntimeException("Invalid JSON report file: " + reportDataFileContent, e));
		}
	}

	/**
	 * Synchronized re-enters the monitor the caller already holds. Calling this from outside a
	 * synchronized method would still satisfy writeReadyData's assertion.
	 */
	private synchronized void deleteKeyFromReadyReportsFile(ReadyReportsFile data, String oldestKey) throws IOException {
		data.lastSends.put(oldestKey, System.currentTimeMillis());
		
		DKUFileUtils.delete(getReportDataFile(oldestKey));
		writeReadyData(data);
	}
	
	/**
	 * Each data file is written as the loop goes, and the index is written once at the end. A
	 * report whose id is already present replaces the earlier entry and file. Its lastSends time
	 * is kept.
	 */
	public synchronized void storeReports(List<ReadyReport> reports) throws IOException {
		ReadyReportsFile data = readReadyData();
		for (ReadyReport rep: reports) {
			data.ready.put(rep.reportId, rep.asInfo());
			writeReportData(rep);
		}
		writeReadyData(data);
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.reports");
}
