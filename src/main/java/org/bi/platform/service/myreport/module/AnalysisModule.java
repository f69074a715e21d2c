/*
 * Spring service behind report viewing: it saves thumbnails, reads a company's service switches,
 * checks view and edit rights, and logs visits. canVisit and canEdit share one lookup through
 * queryReportAuthInfo and then check in the same order: the creator passes, everyone else must
 * share the creator's company, and super admins pass. Only canVisit goes on to the expiry check.
 * Both writes catch RuntimeException from the insert and only log it, so a failed save never
 * reaches the caller.
 */
package org.bi.platform.service.myreport.module;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.bi.platform.service.frame.register.bean.OpenServiceBean;
import org.bi.platform.service.sysmanage.module.SafetyModule;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表分析：缩略图、报表查看与编辑权限、访问记录
 */
@Service
public class AnalysisModule extends BaseModule {

	/** 超级管理员岗位 */
	private static final String JOB_SUPER_ADMIN = "A";

	/** 有效期的日期部分：yyyy-MM-dd（也接受 /、. 分隔或无分隔的 yyyyMMdd），其后可带时间 */
	private static final Pattern EXPIRE_DATE_PATTERN = Pattern.compile("^(\\d{4})[-/.]?(\\d{1,2})[-/.]?(\\d{1,2})");

	/**
	 * Filled by Spring; canCopy reads company switches through it.
	 */
	@Autowired
	private SafetyModule safetyModule;

	/**
	 * 保存报表缩略图（报表存在时新增或覆盖；没有缩略图时保留原图）
	 * 
	 * @param reportId 报表id
	 * @param thumbURL 缩略图（base64 data URL）
	 */
	public void saveImg(String reportId, String thumbURL) {
		if (StringTools.isEmpty(reportId) || StringTools.isEmpty(thumbURL)) {
			logger.info("报表[" + reportId + "]没有缩略图，不保存");
			return;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("reportId", reportId);
		param.put("thumbURL", thumbURL);
		param.put("adminTime", DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		try {
			getDAO().insert("AnalysisMapper.saveImg", param);
		} catch (RuntimeException e) {
			logger.error("报表缩略图保存失败:", e);
		}
	}

	/**
	 * 查询公司开通的服务状态（水印、复制、短信验证、邮件/导出）
	 * 
	 * @param companyId 公司id
	 * @return 服务状态；公司没有开通记录时各项均为未开通（"0"）
	 */
	public OpenServiceBean canCopy(String companyId) {
		// With no record only four switches are defaulted, and psdLevel stays null in the returned
		// bean.
		OpenServiceBean openServiceBean = safetyModule.queryInfoValue(companyId);
		if (null == openServiceBean) {
			logger.info("公司[" + companyId + "]没有开通服务记录，各项按未开通处理");
			openServiceBean = new OpenServiceBean();
			openServiceBean.setOpenWatermark("0");
			openServiceBean.setDataNoCopy("0");
			openServiceBean.setSmsCaptcha("0");
			openServiceBean.setOpenEmailFlag("0");
		}
		return openServiceBean;
	}

	/**
	 * 是否可查看报表：报表存在且未删除，并且是创建人；或与创建人同一公司，且为超级管理员或报表在有效期内
	 * 
	 * @param reportId 报表id
	 * @param userId 用户id
	 * @param jobIdArray 用户岗位
	 * @return 是否可查看
	 */
	public boolean canVisit(String reportId, String userId, String[] jobIdArray) {
		Map<String, Object> reportInfo = queryReportAuthInfo(reportId, userId);
		if (null == reportInfo) {
			return false;
		}
		// queryReportAuthInfo returns null for an empty userId, so userId is set here. A null
		// createId simply fails the match.
		if (userId.equals(reportInfo.get("createId"))) {
			return true;
		}
		if (!isSameCompany(reportInfo)) {
			logger.info("用户[" + userId + "]与报表[" + reportId + "]不属于同一公司，不可查看");
			return false;
		}
		// Super admins skip the expiry check, so they still see expired reports.
		if (isSuperAdmin(jobIdArray)) {
			return true;
		}
		if (isExpired((String) reportInfo.get("expireDate"))) {
			logger.info("报表[" + reportId + "]已过有效期，用户[" + userId + "]不可查看");
			return false;
		}
		return true;
	}

	/**
	 * 是否可编辑报表：报表存在且未删除，并且是创建人，或与创建人同一公司的超级管理员
	 * 
	 * @param reportId 报表id
	 * @param userId 用户id
	 * @param jobIdArray 用户岗位
	 * @return 是否可编辑
	 */
	public boolean canEdit(String reportId, String userId, String[] jobIdArray) {
		Map<String, Object> reportInfo = queryReportAuthInfo(reportId, userId);
		if (null == reportInfo) {
			return false;
		}
		if (userId.equals(reportInfo.get("createId"))) {
			return true;
		}
		// Expiry plays no part in editing. A same-company user who is not a super admin cannot
		// edit.
		return isSameCompany(reportInfo) && isSuperAdmin(jobIdArray);
	}

	/**
	 * 记录用户对报表的访问（记录失败不影响查看）
	 * 
	 * @param reportId 报表id
	 * @param userId 用户id
	 * @param request 请求（取访问 IP）
	 */
	public void recordVisit(String reportId, String userId, HttpServletRequest request) {
		if (StringTools.isEmpty(reportId)) {
			return;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("logId", UniqueCodeUtil.getLogId());
		param.put("reportId", reportId);
		param.put("userId", userId);
		param.put("ipAddress", getIpAddress(request));
		param.put("visitTime", DateUtil.getToday("yyyy-MM-dd HH:mm:ss"));
		try {
			getDAO().insert("AnalysisMapper.insertVisitLog", param);
		} catch (RuntimeException e) {
			logger.error("报表访问记录失败:", e);
		}
	}

	/**
	 * 查询报表创建人、有效期，以及创建人与用户所在公司；报表不存在或已删除时为 null
	 */
	private Map<String, Object> queryReportAuthInfo(String reportId, String userId) {
		if (StringTools.isEmpty(reportId) || StringTools.isEmpty(userId)) {
			return null;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("reportId", reportId);
		param.put("userId", userId);
		// The row must carry createId, expireDate, reportCompanyId and userCompanyId, the keys
		// read by the checks that follow. userId is passed so the user's own company comes back in
		// the same row.
		Map<String, Object> reportInfo = getDAO().selectOne("AnalysisMapper.queryReportAuthInfo", param);
		if (null == reportInfo) {
			logger.info("报表[" + reportId + "]不存在或已删除");
		}
		return reportInfo;
	}

	/**
	 * 用户与报表创建人是否同一公司
	 */
	private boolean isSameCompany(Map<String, Object> reportInfo) {
		String reportCompanyId = (String) reportInfo.get("reportCompanyId");
		String userCompanyId = (String) reportInfo.get("userCompanyId");
		// An empty report company never matches, even against an empty user company. A null
		// userCompanyId makes equals return false.
		return StringTools.isNotEmpty(reportCompanyId) && reportCompanyId.equals(userCompanyId);
	}

	/**
	 * 是否超级管理员
	 */
	private boolean isSuperAdmin(String[] jobIdArray) {
		if (null != jobIdArray) {
			for (String jobId : jobIdArray) {
				// Comparing from the constant side lets null entries pass without error. A null
				// array means no super admin.
				if (JOB_SUPER_ADMIN.equals(jobId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 有效期是否已过（当天仍有效）；未设置有效期为长期有效，无法识别的有效期按已过期处理
	 */
	private boolean isExpired(String expireDate) {
		if (StringTools.isEmpty(expireDate)) {
			return false;
		}
		// Only the leading date is read, so any time after it is ignored. Separators are optional,
		// so yyyy-M-d, yyyy/MM/dd and yyyyMMdd all match. The last form splits as four, two and
		// two digits because the month group takes two digits greedily.
		Matcher m = EXPIRE_DATE_PATTERN.matcher(expireDate.trim());
		// Text that does not start with a date fails here and counts as expired, which hides the
		// report from ordinary users.
		if (!m.find()) {
			logger.info("无法识别的报表有效期:" + expireDate);
			return true;
		}
		try {
			// The groups hold only digits, so parseInt cannot fail. An impossible date, such as
			// month 13 or day 31 in a 30-day month, throws DateTimeException instead.
			LocalDate date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)));
			// A date equal to today is not before today, so the report stays visible through its
			// last day, by the server's default time zone.
			return date.isBefore(LocalDate.now());
		} catch (DateTimeException e) {
			logger.info("无法识别的报表有效期:" + expireDate);
			return true;
		}
	}

	/**
	 * 取访问 IP：优先取代理转发的第一个地址
	 */
	private String getIpAddress(HttpServletRequest request) {
		if (null == request) {
			return null;
		}
		String ipAddress = request.getHeader("x-forwarded-for");
		if (StringTools.isEmpty(ipAddress) || "unknown".equalsIgnoreCase(ipAddress)) {
			ipAddress = request.getRemoteAddr();
		} else if (ipAddress.indexOf(',') > 0) {
			// A header such as "client, proxy" keeps only "client". A comma at index 0 is not
			// treated as a separator.
			ipAddress = ipAddress.substring(0, ipAddress.indexOf(',')).trim();
		}
		if (null != ipAddress && ipAddress.length() > 64) {
			ipAddress = ipAddress.substring(0, 64);
		}
		return ipAddress;
	}

}
