/*
 * Relays each client request to a backend service over HTTP as one XML message and feeds the XML
 * reply back into the client response. init loads a properties file that supplies the backend URL,
 * debug flag, fixed header codes, file repository and excluded parameter keys. doGet and doPost
 * both check the session and then call process. process streams a header, the plain parameters and
 * every input dataset to the backend, then SAX-parses the reply into the response. Any failure is
 * turned into exceptions added to the response, and the response stream is then closed.
 */
package com.norrotia.xml.servlet;

import com.norrotia.NorroTiaDataColumn;
import com.norrotia.NorroTiaDataRow;
import com.norrotia.NorroTiaDataSet;
import com.norrotia.NorroTiaException;
import com.norrotia.http.HttpNorroTiaRequest;
import com.norrotia.http.HttpNorroTiaResponse;
import com.norrotia.io.NorroTiaInputStream;
import com.norrotia.io.NorroTiaOutputStream;
import com.norrotia.session.manager.SessionManager;
import com.norrotia.xml.servlet.handler.NorroTiaSAXHandler;
import com.norrotia.xml.servlet.handler.SessionHandler;
import com.norrotia.xml.utility.DateUtils;
import com.norrotia.xml.utility.RequestUtility;
import com.norrotia.xml.utility.XmlTagUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;

public class NorroTiaXmlIOServlet extends HttpServlet {

	private static final long serialVersionUID = 7328941598734416151L;
	private static Logger logger = Logger.getLogger(NorroTiaXmlIOServlet.class);

	/**
	 * Loaded once in init and only read afterwards; every request takes its backend URL, flags and
	 * header codes from it.
	 */
	private Properties tlMsgProperty = null;

	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks and closes the stream even if a read
	 * fails; a null stream gives an empty string.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"utf-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}

	}

	/**
	 * The "config" init parameter is a resource path inside the servlet context; any failure to
	 * open or load it becomes a ServletException, so the servlet does not start without its
	 * properties.
	 */
	public void init(ServletConfig config) throws ServletException {
		SessionManager.getInstance();

		super.init(config);

		URLConnection conn = null;
		InputStream stream = null;

		try {
			String configFileName = config.getInitParameter("config");
			URL url = config.getServletContext().getResource(configFileName);
			conn = url.openConnection();
			// Turning off caching makes the connection read the current resource rather than a
			// cached copy.
			conn.setUseCaches(false);
			stream = conn.getInputStream();

			tlMsgProperty = new Properties();
			tlMsgProperty.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * GET requests take exactly the same path as POST, including the session check.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		doPost(request, response);
	}

	/**
	 * The casts below require the container to pass the HttpNorroTia request and response types.
	 * Param is modified: the four routing keys are removed before the body is built.
	 */
	private void process(HttpServletRequest request,
			HttpServletResponse response, Map param) throws Exception {

		// 입출력 스트림
		HttpNorroTiaRequest req = (HttpNorroTiaRequest) request;
		HttpNorroTiaResponse res = (HttpNorroTiaResponse) response;

		HttpSession session = request.getSession();

		// A missing debug.mode property parses as false.
		boolean debugFlag = Boolean.parseBoolean(tlMsgProperty
				.getProperty("debug.mode"));

		// 1. 메시지를 생성한다.
		HttpURLConnection con = null;
		DataOutputStream dout = null;
		DataInputStream dis = null;
		StringBuffer debug = null;
		BufferedWriter writer = null;

		try {

			debug = new StringBuffer();

			NorroTiaInputStream iis = req.getNorroTiaInputStream();
			NorroTiaOutputStream ios = res.getNorroTiaOutputStream();
			URL url = new URL(tlMsgProperty.getProperty("norrotia.fw.server"));

			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type",
					"application/octet-stream;charset=utf-8");

			dout = new DataOutputStream(con.getOutputStream());
			writer = new BufferedWriter(new OutputStreamWriter(dout, "UTF-8"));

			StringBuffer message = new StringBuffer(); // 헤더 부분-message
			String application = (String) param.get("application");
			String service = (String) param.get("service");
			String operation = (String) param.get("operation");
			String scrnId = (String) param.get("scrnId");

			// These keys go only into the header; removing them keeps the parameter loop below
			// from writing them again into the body.
			param.remove("application");
			param.remove("service");
			param.remove("operation");
			param.remove("scrnId");
			// 헤더를 만듬...
			XmlTagUtility.makeXmlDeclaration(message);
			XmlTagUtility.makeXmlColumnTagOpen("serviceMessage", message);
			XmlTagUtility.makeXmlColumnTagOpen("header", message);
			XmlTagUtility.makeXmlValueTag("application", application, message);
			XmlTagUtility.makeXmlValueTag("service", service, message);
			XmlTagUtility.makeXmlValueTag("operation", operation, message);
			XmlTagUtility.makeXmlValueTag("UUID", "", message);
			XmlTagUtility.makeXmlValueTag("trOccCd", param.get("trOccCd"),
					message);
			String uuid = (String) param.get("X-UUID");

			// Param must hold X-UUID; dashes are stripped, so "ab-12-cd" is sent as "ab12cd".
			uuid = uuid.replaceAll("-", "").trim();
			XmlTagUtility.makeXmlValueTag("trUuid", uuid, message);
			XmlTagUtility.makeXmlValueTag("stnTlmsgPrgsNo",
					tlMsgProperty.getProperty("stnTlmsgPrgsNo"), message);
			XmlTagUtility.makeXmlValueTag("ipAddr", request.getRemoteAddr(),
					message);
			XmlTagUtility.makeXmlValueTag("pcMacAddr", "00-19-D2-30-19-10",
					message);
			XmlTagUtility.makeXmlValueTag("trTmlNo", "", message);
			// 환경정보 구분 코드 (설정값 사용)
			XmlTagUtility.makeXmlValueTag("envInfDvCd",
					tlMsgProperty.getProperty("envInfDvCd"), message);
			// SSO연동을 위한 태그
			XmlTagUtility.makeXmlValueTag("ssoSessionKey", "", message);
			// 화면에서 최초거래를 시작한 채널매체 구분 코드
			XmlTagUtility.makeXmlValueTag("frsTrnsmsChnlCd", "", message);
			// 전송채널코드는 IX 고정
			XmlTagUtility.makeXmlValueTag("trnsmsChnlCd", "IX", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("trnsmsNodeNo", "", message);

			XmlTagUtility.makeXmlValueTimeStamp("tlmsgReqstDtm",
					DateUtils.getDate("yyyyMMddHH24mmss"), message);
			// tlmsg문서버전 구분 코드
			XmlTagUtility.makeXmlValueTag("tlmsgVrsDvCd",
					tlMsgProperty.getProperty("tlmsgVrsDvCd"), message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("trCd", "", message);

			// A login request always reports the screen id "login", whatever scrnId was sent.
			if ("LOGIN".equals(param.get("actionType"))) {
				XmlTagUtility.makeXmlValueTag("scrnId", "login", message);
			} else {
				XmlTagUtility.makeXmlValueTag("scrnId", scrnId, message);
			}

			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("tlmsgRspnsDtm", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("outptTlmsgTpCd", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("tlmsgCtnuSn", "", message);
			// 요청전문(요청(R), 응답(P))을 구분 하기 위해 사용
			XmlTagUtility.makeXmlValueTag("reqstRspnsDv",
					tlMsgProperty.getProperty("reqstRspnsDv"), message);
			XmlTagUtility.makeXmlValueTag("cnclCrrctDv", "", message);
			XmlTagUtility.makeXmlValueTag("prcsRsltDv", "", message);
			XmlTagUtility.makeXmlValueTag("tlmsgMsgTpDv", "", message);
			XmlTagUtility.makeXmlValueTag("trblDv", "", message);
			XmlTagUtility.makeXmlValueTag("dummyRtnDv", "", message);
			// 은행구분코드
			XmlTagUtility.makeXmlValueTag("bnkCd",
					tlMsgProperty.getProperty("bnkCd"), message);
			// 부서코드
			XmlTagUtility.makeXmlValueTag("hbrCd",
					session.getAttribute("hbrCd"), message);
			// 부서명
			XmlTagUtility.makeXmlValueTag("hbrNm",
					session.getAttribute("hbrNm"), message);
			// 사번
			if ("LOGIN".equals(param.get("actionType"))) {
				// At login the user number comes from the request, because doPost lets LOGIN
				// through before any usrno is stored in the session.
				XmlTagUtility.makeXmlValueTag("usrNo", param.get("usrno"),
						message);
			} else {
				XmlTagUtility.makeXmlValueTag("usrNo",
						session.getAttribute("usrno"), message);
			}
			// 부점코드
			XmlTagUtility.makeXmlValueTag("acctgBrchCd",
					session.getAttribute("hbrCd"), message);
			// 등급코드
			XmlTagUtility.makeXmlValueTag("usrGrdCd",
					session.getAttribute("usrGrdCd"), message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("extrnlOrgnzCd", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("jobSrvCd", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("extrnlTlmsgCd", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("extrnlTrUnqNo", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("messageCode", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("messageCount", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("messages", "", message);
			// 현재값 없음
			XmlTagUtility.makeXmlValueTag("traceMessage", "", message);

			XmlTagUtility.makeXmlValueTag("prprtnStrngCtns", "", message);
			XmlTagUtility.makeXmlColumnTagClose("header", message);
			// The element named after the operation wraps all parameter and dataset data; it is
			// closed after the last dataset.
			XmlTagUtility.makeXmlServiceTagOpen(operation, message);

			/*
			 * dataSet데이터를 제외한 화면에서 넘어온 쿼리스트링 값을 xml데이터로 변환한다.
			 */
			Iterator it = param.keySet().iterator();
			// param.type is a comma-separated list of keys to leave out. Wrapping both sides in
			// commas forces whole-key matches: with "ds1,ds2", key "ds" gives ",ds," which is not
			// in ",ds1,ds2,", so it is sent, while "ds1" is skipped.
			String paramType = tlMsgProperty.getProperty("param.type");

			while (it.hasNext()) {
				String key = (String) it.next();
				if (("," + paramType + ",").indexOf("," + key + ",") == -1) {
					Object value = param.get(key);
					XmlTagUtility.makeXmlValueCDataTag(key, value, message);
				}
			}

			// Each finished chunk is copied to the debug log buffer, written to the backend and
			// cleared, so only one section is held at a time.
			debug.append(message);
			writer.write(message.toString());
			message.setLength(0);

			/*
			 * 화면에서 넘어온 입력 dataSet을 xml데이터로 변환한다.
			 */
			String[] inDataSetKey = iis.inputKeys();

			// For each input dataset, the row count goes out as rltCnt, and then each row becomes
			// one element named after the dataset key.
			for (int i = 0; i < inDataSetKey.length; i++) {
				NorroTiaDataSet dset = iis.read(inDataSetKey[i]);
				NorroTiaDataColumn[] cols = dset.getDataColumns();
				NorroTiaDataRow[] rows = dset.getDataRows();

				XmlTagUtility.makeXmlValueTag("rltCnt", rows.length, message);

				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					XmlTagUtility.makeXmlColumnTagOpen(inDataSetKey[i],
							message);
					// 2: 입력, 3: 수정, 4: 삭제
					switch (rows[rowIndex].getJobType()) {
					// Job types 2, 3 and 4 become iudFlag I, U and D; any other job type writes no
					// iudFlag for that row.
					case 2:
						XmlTagUtility.makeXmlValueCDataTag("iudFlag", "I",
								message);
						break;
					case 3:
						XmlTagUtility.makeXmlValueCDataTag("iudFlag", "U",
								message);
						break;
					case 4:
						XmlTagUtility.makeXmlValueCDataTag("iudFlag", "D",
								message);
						break;
					}
					for (int colIndex = 0; colIndex < cols.length; colIndex++) {
						String name = null;
						String value = null;
						// 9: 파일 컬럼
						if (9 == cols[colIndex].getColType()) {
							// 파일 업로드
							// File 객체를 담는 것이 아니라, 저장소에 기록한 File의 이름을 담는다.
							name = cols[colIndex].getColName();
							// For column type 9 the cell is read as a stream and saved to a file,
							// and the message carries the generated file name instead of the
							// content.
							InputStream is = (FileInputStream) rows[rowIndex]
									.getInputStream(dset.indexOfColumn(name));
							FileOutputStream os = null;
							// A non-negative random suffix keeps names apart when the same user
							// uploads more than once within the same second.
							long longValue = new Random().nextLong();

							if (longValue < 0)
								longValue = longValue * (-1);

							// 경로 구분자가 파일명에 들어가지 않도록 치환한다.
							String uploadFileName = String.valueOf(scrnId).replaceAll("[/\\\\]", "_")
									+ "_" + session.getAttribute("usrno")
									+ "_" + DateUtils.getDate("YYYYMMDDHH24MMSS")
									+ "_" + longValue;
							// Example: scrnId "a/b" and usrno "u1" give "a_b_u1_" followed by the
							// timestamp, "_" and the random number; slashes and backslashes cannot
							// make a path.
							value = uploadFileName;
							try {
								// The target path is file.repository joined directly to the name,
								// so the property must end with a path separator.
								os = new FileOutputStream(
										tlMsgProperty.getProperty("file.repository")
												+ uploadFileName);

								// A fileRepository element comes just before each file column's
								// value, so the backend gets directory and file name together.
								XmlTagUtility.makeXmlValueCDataTag(
										"fileRepository",
										tlMsgProperty
												.getProperty("file.repository"),
										message);
								RequestUtility.copy(is, os, 1024);
							} finally {
								try {
									is.close();
								} catch (Exception e) {
								}
								try {
									os.close();
								} catch (Exception e) {
								}
							}
						} else {
							name = cols[colIndex].getColName();
							value = rows[rowIndex].getString(dset
									.indexOfColumn(name));
						}

						XmlTagUtility.makeXmlValueCDataTag(name, value,
								message);
					}
					XmlTagUtility.makeXmlColumnTagClose(inDataSetKey[i],
							message);
				}

				debug.append(message);
				writer.write(message.toString());
				message.setLength(0);

			}

			// A new buffer holds only the closing tags of the service element and the message
			// root.
			message = new StringBuffer();
			XmlTagUtility.makeXmlServiceTagClose(operation, message);
			XmlTagUtility.makeXmlColumnTagEndClose("serviceMessage", message);

			debug.append(message);
			writer.write(message.toString());
			// The flush pushes the buffered message into the connection before the reply is
			// requested.
			writer.flush();
			message.setLength(0);

			if (debugFlag)
				logger.info("InnoXync Send Data :\n " + debug);

			debug.setLength(0);

			// Each output dataset is passed to ios.fragment with 300 before the backend reply is
			// parsed.
			String[] outDataSetKey = iis.outputKeys();

			/*
			 * out dataSet에서 data가 있으면 XyncOutputStream에 write한다.
			 */
			for (int i = 0; i < outDataSetKey.length; i++) {
				ios.fragment(iis.read(outDataSetKey[i]), 300);
			}

			// 프레임워크 에서 결과 받기
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The parser will not resolve external general or parameter entities found in the
			// backend reply.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			SAXParser parser = factory.newSAXParser();

			// Asking for the response code completes the request and waits for the backend's
			// status.
			logger.info("HTTP CODE : " + con.getResponseCode() + "\n");

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// In debug mode the reply is read fully into a string so it can be logged, then
				// wrapped in a byte stream, because the connection stream can be read only once.
				if (debugFlag) {

					String frameworkMessage = convertStreamToString(con
							.getInputStream());

					logger.info("InnoXync Receive Data : \n "
							+ frameworkMessage);

					InputStream is = new ByteArrayInputStream(frameworkMessage
							.getBytes("UTF-8"));
					dis = new DataInputStream(is);
				} else {
					dis = new DataInputStream(con.getInputStream());
				}

				// With no actionType the reply fills the output datasets through
				// NorroTiaSAXHandler; LOGIN uses SessionHandler, which also gets the session; any
				// other actionType leaves the reply unparsed.
				if (!param.containsKey("actionType")) {
					NorroTiaSAXHandler saxHandler = new NorroTiaSAXHandler(
							outDataSetKey, iis, res, service);
					parser.parse(dis, saxHandler);
				} else if ("LOGIN".equals(param.get("actionType"))) {

					SessionHandler saxHandler = new SessionHandler(
							outDataSetKey, iis, res, session);
					parser.parse(dis, saxHandler);
				}
			} else {
				// A non-200 status aborts the request; doPost reports it as a BXME-1 error.
				throw new IOException("HTTP CODE : " + con.getResponseCode());
			}

			// The response stream is closed here only on success; on failure doPost closes it
			// after adding the exceptions.
			ios.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Streams and the connection are released on every path, and errors while closing are
			// ignored.
			if (dout != null) {
				try {
					dout.close();
				} catch (Exception e) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
			if (con != null)
				con.disconnect();
		}

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// 입출력 스트림

		HttpNorroTiaRequest req = (HttpNorroTiaRequest) request;
		HttpNorroTiaResponse res = (HttpNorroTiaResponse) response;
		// Parameters are collected into a map that process changes as it builds the message.
		Map param = RequestUtility.getParameter(request, false);

		boolean debugFlag = Boolean.parseBoolean(tlMsgProperty
				.getProperty("debug.mode"));

		try {

			// Debug mode and LOGIN requests skip the session check; every other request needs a
			// usrno attribute in the session.
			if (debugFlag) {
				// 디버깅 모드 일 때는 세션과 무관하게 동작되어야 한다.
				process(request, response, param);
			} else {
				if ("LOGIN".equals(param.get("actionType"))) {
					process(request, response, param);
				} else {

					HttpSession session = request.getSession();

					String usrno = (String) session
							.getAttribute("usrno");

					if (usrno == null) {
						// Without a logged-in user the client gets a SESSION_EXPIRED exception and
						// a closed stream, and no backend call is made.
						res.addException(new NorroTiaException("Error",
								"SESSION_EXPIRED",
								"세션이 만료되었거나, 비정상적인 접근입니다."));
						try {
							res.getNorroTiaOutputStream().close();
						} catch (Exception e) {

						}
					} else {
						process(request, response, param);
					}
				}
			}

		} catch (Exception e) {

			// Error path: the stack trace is joined line by line and sent as a second "Trace"
			// exception after the error message.
			StringBuffer sb = new StringBuffer();
			StackTraceElement[] el = e.getStackTrace();
			for (int i = 0; i < el.length; i++) {
				sb.append(el[i].toString()).append("\n");
			}
			res.addException(new NorroTiaException("Error", "BXME-1",
					"전문 파싱도중 아래와 같은 오류가 발생 했습니다.\n" + e.getMessage()));
			res.addException(new NorroTiaException("Trace", "BXME-1", sb
					.toString()));

			try {
				res.getNorroTiaOutputStream().close();
			} catch (Exception ee) {
			}

		}
	}
}
