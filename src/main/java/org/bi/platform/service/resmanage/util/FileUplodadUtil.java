package org.bi.platform.service.resmanage.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bi.platform.service.resmanage.bean.FileConfigBean;

/**
 * 上传文件（txt、csv、xls/xlsx）的解析与校验。
 * 文件第一行（第一条非空记录）为标题行，其后为数据行。校验通过时在 FileConfigBean 中设置
 * 每列的类型（typeArr："1"数值，"2"时间，"3"其它）、长度、精度、标题、过滤方式，
 * 以及插入临时表用的 VALUES 串（每行最后一个值为行号）；校验不通过时 checkFlag 为 false，
 * errInfo 为原因。
 */
public class FileUplodadUtil {

	private static Logger logger = LogManager.getLogger(FileUplodadUtil.class);

	/** 最大列数，与导入数据库表时的控制列数（500列）一致 */
	private static final int MAX_COLUMN_NUM = 500;

	/** 数值列的最小长度，与导入数据库表时 decimal 的长度下限一致 */
	private static final int MIN_NUMBER_LENGTH = 25;

	/** 时间列的最小长度，与切换为时间类型时的长度下限一致 */
	private static final int MIN_TIME_LENGTH = 25;

	/** 数值列的最大长度（PostgreSQL numeric 的精度上限），超过则按字符处理 */
	private static final int MAX_NUMBER_LENGTH = 1000;

	/**
	 * txt 文件可用的分隔符，按优先顺序排列。上传参数中没有分隔符，
	 * 故取前若干行中列数最一致的那一个。
	 */
	private static final char[] TXT_SEPARATORS = { '\t', '|', ',', ';' };

	/** 判断 txt 分隔符时抽样的行数 */
	private static final int SEPARATOR_SAMPLE_LINES = 50;

	/** 时间格式：年月日，可带时分秒，如 2019-01-02、2019/1/2 08:30、2019.01.02 08:30:15 */
	private static final Pattern DATE_PATTERN = Pattern.compile(
			"^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d{1,9})?)?)?$");

	/** 时间格式：年月，如 2019-01、2019/1 */
	private static final Pattern MONTH_PATTERN = Pattern.compile("^(\\d{4})[-/](\\d{1,2})$");

	/** 时间格式：中文年月(日)，如 2019年1月、2019年1月2日 */
	private static final Pattern CN_DATE_PATTERN = Pattern.compile("^(\\d{4})年(\\d{1,2})月(?:(\\d{1,2})日)?$");

	/** 数值格式：不带前导零（"0123" 之类的编码按字符处理，以免丢失前导零） */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?(0|[1-9]\\d*)(\\.\\d+)?$");

	/** 时间粒度：非时间 */
	private static final int TIME_NONE = 0;
	/** 时间粒度：月份（过滤方式 "4"） */
	private static final int TIME_MONTH = 1;
	/** 时间粒度：日期（过滤方式 "6"） */
	private static final int TIME_DATE = 2;
	/** 时间粒度：时间（过滤方式 "7"） */
	private static final int TIME_DATETIME = 3;

	/**
	 * 校验 txt 文件：按分隔符（制表符、竖线、逗号、分号中列数最一致者）拆分每行
	 * @param file 上传的临时文件
	 * @param fileConfigBean 文件配置
	 * @return fileConfigBean
	 */
	public static FileConfigBean checkTxtFile(File file, FileConfigBean fileConfigBean) {
		try {
			String text = readText(file);
			List<RowData> lines = splitLines(text);
			char separator = detectSeparator(lines);
			List<RowData> rows = new ArrayList<RowData>();
			for (RowData line : lines) {
				String content = line.fields.get(0);
				List<String> fields = new ArrayList<String>();
				if (separator == 0) {
					fields.add(content);
				} else {
					for (String field : content.split(Pattern.quote(String.valueOf(separator)), -1)) {
						fields.add(field);
					}
				}
				addRow(rows, fields, line.lineNo);
			}
			return checkRows(rows, fileConfigBean);
		} catch (IOException e) {
			logger.error("txt文件读取失败:", e);
			return refuse(fileConfigBean, "文件读取失败！");
		}
	}

	/**
	 * 校验 csv 文件：逗号分隔，字段可用双引号包围（内含逗号、换行，"" 表示一个双引号）
	 * @param file 上传的临时文件
	 * @param fileConfigBean 文件配置
	 * @return fileConfigBean
	 */
	public static FileConfigBean checkCsvFile(File file, FileConfigBean fileConfigBean) {
		try {
			String text = readText(file);
			List<RowData> rows = parseCsv(text);
			return checkRows(rows, fileConfigBean);
		} catch (FileFormatException e) {
			return refuse(fileConfigBean, e.getMessage());
		} catch (IOException e) {
			logger.error("csv文件读取失败:", e);
			return refuse(fileConfigBean, "文件读取失败！");
		}
	}

	/**
	 * 校验 Excel 文件（xls、xlsx），只读第一个工作表
	 * @param file 上传的临时文件
	 * @param fileConfigBean 文件配置
	 * @return fileConfigBean
	 */
	public static FileConfigBean checkXlsFile(File file, FileConfigBean fileConfigBean) {
		Workbook workbook = null;
		List<RowData> rows = new ArrayList<RowData>();
		try {
			workbook = WorkbookFactory.create(file, null, true);
			if (workbook.getNumberOfSheets() > 0) {
				Sheet sheet = workbook.getSheetAt(0);
				for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					if (null == row || row.getLastCellNum() <= 0) {
						continue;
					}
					List<String> fields = new ArrayList<String>();
					for (int c = 0; c < row.getLastCellNum(); c++) {
						fields.add(getCellText(row.getCell(c)));
					}
					addRow(rows, fields, r + 1);
				}
			}
		} catch (Exception e) {
			logger.error("Excel文件读取失败:", e);
			return refuse(fileConfigBean, "文件格式不正确，无法读取Excel文件！");
		} finally {
			if (null != workbook) {
				try {
					workbook.close();
				} catch (IOException e) {
					logger.error("Excel文件关闭异常:" + e.toString());
				}
			}
		}
		return checkRows(rows, fileConfigBean);
	}

	/**
	 * 校验标题行与数据行，并设置各列信息与 VALUES 串
	 */
	private static FileConfigBean checkRows(List<RowData> rows, FileConfigBean fileConfigBean) {
		if (rows.isEmpty()) {
			return refuse(fileConfigBean, "文件内容为空！");
		}
		// 标题行：去掉末尾的空标题
		List<String> titles = rows.get(0).fields;
		int columnNum = titles.size();
		while (columnNum > 0 && titles.get(columnNum - 1).trim().isEmpty()) {
			columnNum--;
		}
		if (columnNum == 0) {
			return refuse(fileConfigBean, "文件标题行为空！");
		}
		if (columnNum > MAX_COLUMN_NUM) {
			return refuse(fileConfigBean, "文件列数超过最大控制列数" + MAX_COLUMN_NUM + "列!");
		}
		if (rows.size() < 2) {
			return refuse(fileConfigBean, "文件中没有数据！");
		}

		ColumnStat[] stats = new ColumnStat[columnNum];
		for (int i = 0; i < columnNum; i++) {
			stats[i] = new ColumnStat();
		}
		StringBuilder valuesBuf = new StringBuilder();
		int rowNum = 0;
		for (int r = 1; r < rows.size(); r++) {
			RowData row = rows.get(r);
			List<String> fields = row.fields;
			// 超出标题列数的位置上有值，则列数与标题不一致
			for (int i = columnNum; i < fields.size(); i++) {
				if (!fields.get(i).trim().isEmpty()) {
					return refuse(fileConfigBean, "文件第" + row.lineNo + "行的列数超过标题行的列数" + columnNum + "！");
				}
			}
			rowNum++;
			valuesBuf.append("(");
			for (int i = 0; i < columnNum; i++) {
				// 少于标题列数的行，缺少的值按空处理
				String value = i < fields.size() ? cleanValue(fields.get(i)) : "";
				stats[i].add(value);
				if (value.isEmpty()) {
					valuesBuf.append("null");
				} else {
					valuesBuf.append("'").append(value.replace("'", "''")).append("'");
				}
				valuesBuf.append(DataConstant.DATA_COMMA);
			}
			// 行号作为 row_num 列的值
			valuesBuf.append(rowNum);
			valuesBuf.append("),");
		}
		valuesBuf.setLength(valuesBuf.length() - 1);

		String[] typeArr = new String[columnNum];
		String[] filterArr = new String[columnNum];
		String[] titleArr = new String[columnNum];
		int[] lengthArr = new int[columnNum];
		int[] scaleArr = new int[columnNum];
		List<String> columnNameList = ColumnUtil.getColumnNameList(columnNum);
		for (int i = 0; i < columnNum; i++) {
			ColumnStat stat = stats[i];
			String title = titles.get(i).trim();
			// 空标题用列号（A、B…）代替
			titleArr[i] = title.isEmpty() ? columnNameList.get(i) : title;
			if (stat.isNumber()) {
				typeArr[i] = "1";
				filterArr[i] = "2";
				lengthArr[i] = Math.max(MIN_NUMBER_LENGTH, stat.maxIntDigits + stat.maxScale);
				scaleArr[i] = stat.maxScale;
			} else if (stat.isTime()) {
				typeArr[i] = "2";
				if (stat.timeLevel == TIME_MONTH) {
					filterArr[i] = "4";
				} else if (stat.timeLevel == TIME_DATE) {
					filterArr[i] = "6";
				} else {
					filterArr[i] = "7";
				}
				lengthArr[i] = Math.max(MIN_TIME_LENGTH, stat.maxLength);
				scaleArr[i] = 0;
			} else {
				typeArr[i] = "3";
				filterArr[i] = "9";
				lengthArr[i] = Math.max(1, stat.maxLength);
				scaleArr[i] = 0;
			}
		}

		fileConfigBean.setColumnNum(columnNum);
		fileConfigBean.setTypeArr(typeArr);
		fileConfigBean.setFilterArr(filterArr);
		fileConfigBean.setTitleArr(titleArr);
		fileConfigBean.setLengthArr(lengthArr);
		fileConfigBean.setScaleArr(scaleArr);
		fileConfigBean.setValuesStr(valuesBuf.toString());
		fileConfigBean.setCheckFlag(true);
		fileConfigBean.setErrInfo(null);
		logger.info("文件校验通过，列数:" + columnNum + "，数据行数:" + rowNum);
		return fileConfigBean;
	}

	/**
	 * 校验不通过
	 */
	private static FileConfigBean refuse(FileConfigBean fileConfigBean, String errInfo) {
		logger.info("文件校验不通过:" + errInfo);
		fileConfigBean.setCheckFlag(false);
		fileConfigBean.setErrInfo(errInfo);
		return fileConfigBean;
	}

	/**
	 * 去掉首尾空白与 PostgreSQL 文本中不允许的 \0
	 */
	private static String cleanValue(String value) {
		return value.replace("\u0000", "").trim();
	}

	/**
	 * 加入一行，全部为空的行跳过
	 */
	private static void addRow(List<RowData> rows, List<String> fields, int lineNo) {
		for (String field : fields) {
			if (!field.trim().isEmpty()) {
				rows.add(new RowData(lineNo, fields));
				return;
			}
		}
	}

	/**
	 * 读取文本文件：先按 UTF-8（去掉 BOM）严格解码，失败时按 GB18030（兼容 GBK）解码
	 */
	private static String readText(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int offset = 0;
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			offset = 3;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(buffer).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("GB18030"));
		}
	}

	/**
	 * 按行拆分文本，每行作为只有一个字段的 RowData（保留行号），空白行跳过
	 */
	private static List<RowData> splitLines(String text) {
		List<RowData> lines = new ArrayList<RowData>();
		String[] lineArr = text.split("\r\n|\n|\r", -1);
		for (int i = 0; i < lineArr.length; i++) {
			if (!lineArr[i].trim().isEmpty()) {
				List<String> fields = new ArrayList<String>();
				fields.add(lineArr[i]);
				lines.add(new RowData(i + 1, fields));
			}
		}
		return lines;
	}

	/**
	 * 判断 txt 的分隔符：标题行至少拆出两列，且抽样行中与标题列数相同的行最多者；
	 * 都拆不出两列时返回 0（整行为一列）
	 */
	private static char detectSeparator(List<RowData> lines) {
		char best = 0;
		int bestScore = 0;
		int sampleNum = Math.min(SEPARATOR_SAMPLE_LINES, lines.size());
		for (char separator : TXT_SEPARATORS) {
			if (sampleNum == 0) {
				break;
			}
			int headCount = countFields(lines.get(0).fields.get(0), separator);
			if (headCount < 2) {
				continue;
			}
			int score = 0;
			for (int i = 0; i < sampleNum; i++) {
				if (countFields(lines.get(i).fields.get(0), separator) == headCount) {
					score++;
				}
			}
			if (score > bestScore) {
				best = separator;
				bestScore = score;
			}
		}
		return best;
	}

	private static int countFields(String line, char separator) {
		int count = 1;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == separator) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 解析 csv 文本
	 * @throws FileFormatException 引号未闭合，或闭合引号后紧跟的不是逗号或换行
	 */
	private static List<RowData> parseCsv(String text) throws FileFormatException {
		String content = text.replace("\r\n", "\n").replace('\r', '\n');
		List<RowData> rows = new ArrayList<RowData>();
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		int line = 1;
		int recordLine = 1;
		int quoteLine = 1;
		boolean inQuotes = false;
		boolean afterQuote = false;
		int length = content.length();
		int i = 0;
		while (i < length) {
			char c = content.charAt(i);
			if (inQuotes) {
				if (c == '"') {
					if (i + 1 < length && content.charAt(i + 1) == '"') {
						field.append('"');
						i += 2;
						continue;
					}
					inQuotes = false;
					afterQuote = true;
				} else {
					if (c == '\n') {
						line++;
					}
					field.append(c);
				}
				i++;
				continue;
			}
			if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
				afterQuote = false;
			} else if (c == '\n') {
				fields.add(field.toString());
				addRow(rows, fields, recordLine);
				fields = new ArrayList<String>();
				field.setLength(0);
				afterQuote = false;
				line++;
				recordLine = line;
			} else if (afterQuote) {
				throw new FileFormatException("文件第" + line + "行的引号格式不正确！");
			} else if (c == '"' && field.length() == 0) {
				inQuotes = true;
				quoteLine = line;
			} else {
				field.append(c);
			}
			i++;
		}
		if (inQuotes) {
			throw new FileFormatException("文件第" + quoteLine + "行的引号没有闭合！");
		}
		if (field.length() > 0 || !fields.isEmpty() || afterQuote) {
			fields.add(field.toString());
			addRow(rows, fields, recordLine);
		}
		return rows;
	}

	/**
	 * 取单元格的文本：日期格式的数值转为 yyyy-MM-dd[ HH:mm:ss]，数值按 15 位有效数字输出，
	 * 公式取缓存的计算结果
	 */
	private static String getCellText(Cell cell) {
		if (null == cell) {
			return "";
		}
		CellType cellType = cell.getCellTypeEnum();
		if (CellType.FORMULA == cellType) {
			cellType = cell.getCachedFormulaResultTypeEnum();
		}
		switch (cellType) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
				Date date = cell.getDateCellValue();
				String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
				return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
			}
			return new BigDecimal(cell.getNumericCellValue()).round(new MathContext(15)).stripTrailingZeros()
					.toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/**
	 * 判断时间值的粒度，非时间返回 TIME_NONE
	 */
	private static int getTimeLevel(String value) {
		Matcher m = DATE_PATTERN.matcher(value);
		if (m.matches()) {
			if (!isValidDate(m.group(1), m.group(2), m.group(3))) {
				return TIME_NONE;
			}
			if (null == m.group(4)) {
				return TIME_DATE;
			}
			int hour = Integer.parseInt(m.group(4));
			int minute = Integer.parseInt(m.group(5));
			int second = null == m.group(6) ? 0 : Integer.parseInt(m.group(6));
			if (hour > 23 || minute > 59 || second > 59) {
				return TIME_NONE;
			}
			return TIME_DATETIME;
		}
		m = MONTH_PATTERN.matcher(value);
		if (m.matches()) {
			return isValidDate(m.group(1), m.group(2), "1") ? TIME_MONTH : TIME_NONE;
		}
		m = CN_DATE_PATTERN.matcher(value);
		if (m.matches()) {
			if (null == m.group(3)) {
				return isValidDate(m.group(1), m.group(2), "1") ? TIME_MONTH : TIME_NONE;
			}
			return isValidDate(m.group(1), m.group(2), m.group(3)) ? TIME_DATE : TIME_NONE;
		}
		return TIME_NONE;
	}

	private static boolean isValidDate(String year, String month, String day) {
		try {
			LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			return true;
		} catch (DateTimeException e) {
			return false;
		}
	}

	/**
	 * 一行记录：行号与各字段的原始文本
	 */
	private static class RowData {
		private final int lineNo;
		private final List<String> fields;

		RowData(int lineNo, List<String> fields) {
			this.lineNo = lineNo;
			this.fields = fields;
		}
	}

	/**
	 * 一列的统计：是否全为数值/时间，最大长度、整数位数、小数位数、时间粒度
	 */
	private static class ColumnStat {
		private boolean hasValue = false;
		private boolean allNumber = true;
		private boolean allTime = true;
		private int maxLength = 0;
		private int maxIntDigits = 0;
		private int maxScale = 0;
		private int timeLevel = TIME_NONE;

		void add(String value) {
			if (value.isEmpty()) {
				return;
			}
			hasValue = true;
			maxLength = Math.max(maxLength, value.codePointCount(0, value.length()));
			if (allNumber) {
				if (NUMBER_PATTERN.matcher(value).matches()) {
					String digits = value.startsWith("-") ? value.substring(1) : value;
					int point = digits.indexOf('.');
					int intDigits = point < 0 ? digits.length() : point;
					int scale = point < 0 ? 0 : digits.length() - point - 1;
					maxIntDigits = Math.max(maxIntDigits, intDigits);
					maxScale = Math.max(maxScale, scale);
					if (maxIntDigits + maxScale > MAX_NUMBER_LENGTH) {
						allNumber = false;
					}
				} else {
					allNumber = false;
				}
			}
			if (allTime) {
				int level = getTimeLevel(value);
				if (level == TIME_NONE) {
					allTime = false;
				} else {
					timeLevel = Math.max(timeLevel, level);
				}
			}
		}

		boolean isNumber() {
			return hasValue && allNumber;
		}

		boolean isTime() {
			return hasValue && allTime;
		}
	}

	/**
	 * 文件格式错误
	 */
	private static class FileFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		FileFormatException(String message) {
			super(message);
		}
	}
}
