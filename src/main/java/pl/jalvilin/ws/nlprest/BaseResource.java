/*
 * Exposes a JAX-RS resource under base that stores uploaded text, binary data or URL content
 * through NLPUtils and returns the new file ID, serves stored files back, and starts NLP tasks.
 * startTask turns a request into a pipeline notation with NLPChains and puts an NLPTask on a
 * bounded queue, which the LpmnClient thread started in the constructor drains toward the broker.
 * getStatus reads task state from NLPTasksBase. convert runs one any2txt step synchronously over
 * the client's connection. Errors become plain-text responses through createResponse.
 */
package pl.jalvilin.ws.nlprest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONException;
import org.json.JSONObject;

import pl.jalvilin.dbase.NLPTasksBase;
import pl.jalvilin.ws.NLPUtils;
import pl.jalvilin.ws.tasks.LpmnClient;
import pl.jalvilin.ws.tasks.NLPChains;
import pl.jalvilin.ws.tasks.NLPTask;

/**
 * One instance serves all requests, so the queue, the client thread and the chain table are
 * created once and shared by every call.
 */
@Singleton
@Path("base")
public class BaseResource {

	@Context
	private UriInfo context;
	/**
	 * Holds at most 50 pending tasks; startTask adds to it and the LpmnClient thread takes from
	 * it, in insertion order.
	 */
	private BlockingQueue<NLPTask> nlp_lpmn = new ArrayBlockingQueue<NLPTask>(50);
	private LpmnClient rabbit = null;
	/**
	 * Read by getStatus; the constructor gives the client a separate instance of its own instead
	 * of this one.
	 */
	NLPTasksBase base = new NLPTasksBase();
	NLPChains nlpchains;

	@Context
	HttpServletRequest request;

	public BaseResource() {

		Logger.getLogger("com.mchange.v2").setLevel(Level.INFO);

		// A failed broker connection is only logged and leaves rabbit null, so startTask and
		// convert then answer 503.
		try {
			NLPTasksBase base=new NLPTasksBase();
			rabbit = new LpmnClient(nlp_lpmn,base);
			rabbit.start();
		} catch (IOException ex) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (TimeoutException ex) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		nlpchains = new NLPChains();

	}

	/**
	 * Asks the client thread to stop and close its connection when this instance is garbage
	 * collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize(); // not necessary if extending Object.
		rabbit.stopRuning();

	}

	@POST
	@Path("upload")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("text/plain")
	public String uploadf(@FormParam("file") String data) {
		return upload(data);
	}

	/**
	 * Null or empty text gives 400, and a failed save gives 500; otherwise the ID from
	 * NLPUtils.saveText is returned.
	 */
	@POST
	@Path("upload")
	@Consumes("text/plain")
	@Produces("text/plain")
	public String upload(String data) {
		if (data == null || data.isEmpty()) {
			throw new WebApplicationException(createResponse(new Exception(
					"Empty data"), Response.Status.BAD_REQUEST));
		}
		try {
			return NLPUtils.saveText(data);
		} catch (NLPToolException ex) {
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		}
	}

	@POST
	@Path("upload")
	@Consumes("multipart/form-data")
	public String uploadBinMulti(@FormDataParam("file")
	InputStream data) {

		if (data == null) {
			throw new WebApplicationException(createResponse(new Exception(
					"Empty data"), Response.Status.BAD_REQUEST));
		}
		try {
			return NLPUtils.saveBinary(data);
		} catch (NLPToolException ex) {
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		}

	}

	@POST
	@Path("upload")
	public String uploadBin(byte[] data) {

		if (data == null || data.length == 0) {
			throw new WebApplicationException(createResponse(new Exception(
					"Empty data"), Response.Status.BAD_REQUEST));
		}
		try {
			return NLPUtils.saveBinary(data);
		} catch (NLPToolException ex) {
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		}

	}

	/**
	 * NLPToolException propagates out of this method as is instead of going through
	 * createResponse.
	 */
	@GET
	@Path("upload/{data}")
	@Produces("text/plain")
	public String uploadGet(@PathParam("data") String data)
			throws NLPToolException {
		return NLPUtils.saveText(data);
	}

	/**
	 * Reserves an ID with NLPUtils.booking, saves the URL content under homePath plus that ID and
	 * returns the ID. Malformed JSON fails before the try, and a failed save is logged and
	 * rethrown with the message Error.
	 */
	@POST
	@Path("uploadurl")
	@Consumes("application/json")
	@Produces("text/plain")
	public String uploadurl(String data) throws NLPToolException {
		JSONObject jsondata = new JSONObject(data);
		String url = jsondata.getString("url");
		String fileID = NLPUtils.booking();
		try {
			NLPUtils.saveURL(url, NLPUtils.homePath + fileID);
			return fileID;
		} catch (Exception ex) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new NLPToolException("Error");
		}

	}

	/**
	 * The check runs before any read, so segments that resolve outside homePath are refused with
	 * 400.
	 */
	@GET
	@Path("download/{path1}/{path2}/{fileID}")
	public byte[] downlod(@PathParam("path1") String path1,
			@PathParam("path2") String path2, @PathParam("fileID") String fileID)
			throws Exception {

		requireInsideHome(NLPUtils.homePath + '/' + path1 + '/' + path2 + '/' + fileID);
		fileID = NLPUtils.addHomePath('/' + path1 + '/' + path2 + '/' + fileID);
		return NLPUtils.readFileBinary(fileID);

	}

	@GET
	@Path("download/{path1}/{path2}/{fileID}/{fileName}")
	public byte[] downlodbinfile(@PathParam("path1") String path1,
			@PathParam("path2") String path2,
			@PathParam("fileID") String fileID,
			@PathParam("fileName") String fileName) throws Exception {

		requireInsideHome(NLPUtils.homePath + '/' + path1 + '/' + path2 + '/'
				+ fileID + '/' + fileName);
		fileID = NLPUtils.addHomePath('/' + path1 + '/' + path2 + '/' + fileID
				+ '/' + fileName);
		return NLPUtils.readFileBinary(fileID);

	}

	/**
	 * Normalizing resolves . and .. before the prefix test: with home /data and segments .., etc
	 * and passwd, /data/../etc/passwd becomes /etc/passwd, which is not under /data. startsWith
	 * compares whole path elements, so /database is not under /data.
	 */
	private void requireInsideHome(String file) {
		java.nio.file.Path home = Paths.get(String.valueOf(NLPUtils.homePath))
				.toAbsolutePath().normalize();
		java.nio.file.Path target = Paths.get(file).toAbsolutePath()
				.normalize();
		if (!target.startsWith(home)) {
			throw new WebApplicationException(createResponse(new Exception(
					"Invalid path"), Response.Status.BAD_REQUEST));
		}
	}

	/**
	 * Returns the task ID as soon as the task is queued; the LpmnClient thread publishes it later.
	 * With a tool key, the input comes from file or else from text, which is saved first, and any
	 * options object is added to the chain; without a tool key, the raw lpmn notation is used.
	 */
	@POST
	@Path("startTask")
	@Consumes("application/json")
	@Produces("text/plain")
	public String startTask(String data) throws Exception {

		if (rabbit == null) {
			throw new WebApplicationException(createResponse(new Exception(
					"No connection with the queue server"), Response.Status.SERVICE_UNAVAILABLE));
		}
		NLPTask task;
		try {
			long start = System.currentTimeMillis();
			String fileID = null;
			String toolName = null;
			String notation = null;
			String user = "default";

			JSONObject jsondata = new JSONObject(data);
			try {
				toolName = jsondata.getString("tool");
			} catch (JSONException e) {
			}
			if (toolName == null) {
				try {
					notation = jsondata.getString("lpmn");
				} catch (JSONException e) {
				}
			} else {// toolName != null
				try {
					fileID = jsondata.getString("file");
				} catch (JSONException e) {
				}
				// If neither file nor text is present, getString throws JSONException, which is
				// logged and rethrown below.
				if (fileID == null) {// text directly from request
					String text = jsondata.getString("text");
					if (text != null) {
						fileID = NLPUtils.saveText(text);
					}
				}
				String options = null;
				try {
					options = jsondata.getJSONObject("options").toString();
				} catch (JSONException e) {
				}
				if (options == null) {
					notation = nlpchains.getTaskForFile(toolName, fileID);
				} else {
					notation = nlpchains.getTaskForFile(toolName, fileID,
							options);
				}
			}
			// Reached when the tool is not in NLPChains or when neither tool nor lpmn was given.
			if (notation == null) {
				throw new NLPToolException(
						"Uknown tool and empty lpmn for input JSON:" + data);
			}
			// A request from the loopback address takes its client address from X-Forwarded-For
			// instead, which is null when that header is absent.
			String ip = request.getRemoteHost();
			if (ip.equals("127.0.0.1"))
				ip = request.getHeader("X-Forwarded-For");

			try {
				user = jsondata.getString("user");
			} catch (JSONException e) {
			}

			task = new NLPTask(notation, ip, user);

			// add throws IllegalStateException instead of waiting when 50 tasks are already
			// pending.
			nlp_lpmn.add(task);
			if ((System.currentTimeMillis() - start) / 1000.0 > 0.1)
				System.out.println("!!!Start task"
						+ (System.currentTimeMillis() - start) / 1000.0);
			return task.getID();
		} catch (JSONException e) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.INFO,
					"Error in startTask", e);
			;
			throw e;
		} catch (NLPToolException e) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.INFO,
					"Error in startTask", e);
			;
			throw e;
		}
	}

	/**
	 * Times one million additions made while holding this instance's lock and returns the seconds
	 * as text, so concurrent calls run one after another.
	 */
	@GET
	@Path("test")
	public String test(@PathParam("taskID") String taskID)
			throws NLPToolException {
		long start = System.currentTimeMillis();

		synchronized (this) {

			double x = 1;
			for (int i = 0; i < 10000; i++) {
				for (int j = 0; j < 100; j++) {
					x += 0.1;
				}
			}
		}
		return "" + (System.currentTimeMillis() - start) / 1000.0;
	}

	/**
	 * Prints the lookup time only when it exceeds 0.1 seconds.
	 */
	@GET
	@Path("getStatus/{taskID}")
	public String getStatus(@PathParam("taskID") String taskID)
			throws NLPToolException {
		long start = System.currentTimeMillis();

		String res = base.getStatus(taskID);
		if ((System.currentTimeMillis() - start) / 1000.0 > 0.1)
			System.out.println("Status"
					+ (System.currentTimeMillis() - start) / 1000.0);
		return res;
	}

	/**
	 * Uses Internal error as the body when the exception has no message.
	 */
	private Response createResponse(Exception ex, Response.Status status) {

		String message = ex.getMessage();
		if (message == null)
			message = "Internal error";

		return Response.status(status).entity(message).type("text/plain").build();
	}

	/**
	 * Saves the body, expands its ID to a full path, passes it through an any2txt Tool on the
	 * client's connection and reads back the file at the returned path. The tool is closed even
	 * when processing fails, and every exception becomes 500.
	 */
	@POST
	@Path("convert")
	public byte[] convert(byte[] data) {
		if (data == null || data.length == 0) {
			throw new WebApplicationException(createResponse(new Exception(
					"Empty data"), Response.Status.BAD_REQUEST));
		}
		if (rabbit == null) {
			throw new WebApplicationException(createResponse(new Exception(
					"No connection with the queue server"), Response.Status.SERVICE_UNAVAILABLE));
		}
		try {
			String id = NLPUtils.saveBinary(data);
			id = NLPUtils.addHomePath(id);
			Tool any2txt = new Tool("any2txt", rabbit.getConnection());
			try {
				id = any2txt.process(id);
			} finally {
				any2txt.close();
			}
			return NLPUtils.readFileBinary(id);
		} catch (NLPToolException ex) {

			Logger.getLogger(BaseResource.class.getName()).log(Level.INFO,
					"Any2txt: ", ex);
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		} catch (IOException ex) {
			Logger.getLogger(BaseResource.class.getName()).log(Level.INFO,
					"Any2txt: ", ex);
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		} catch (Exception ex) {
			throw new WebApplicationException(createResponse(ex,
					Response.Status.INTERNAL_SERVER_ERROR));
		}
	}

}
