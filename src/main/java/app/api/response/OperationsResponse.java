/*
 * Parses a list of operation records from the operations array of the payload.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.corporate.OperationRecord;

public final class OperationsResponse extends ServerResponse {

	/**
	 * Null when the response failed, since parseResult then never runs; otherwise non-null, and
	 * empty when the key is absent.
	 */
	Vector<OperationRecord> operations;

	public OperationsResponse(String data) {
		super(data);
	}

	public static OperationsResponse wrap(Object data) {

		if (data instanceof OperationsResponse) {
			return (OperationsResponse) data;
		} else if (data instanceof HttpRequest) {
			return new OperationsResponse(((HttpRequest) data).getResponse());
		}

		throw new IllegalArgumentException();
	}

	@Override
	protected void parseResult(JSONObject j)
			throws Exception {
		super.parseResult(j);

		this.operations = new Vector<>();

		if (j.has("operations")) {
			JSONArray ja = j.getJSONArray("operations");

			for (int i = 0; i < ja.length(); i++) {
				// Entries for which OperationRecord.fromJson returns null are skipped, so the list
				// can be shorter than the array.
				OperationRecord item = OperationRecord.fromJson(ja.getJSONObject(i));
				if (item != null) {
					operations.add(item);
				}
			}
		}
	}

	public Vector<OperationRecord> getOperations() {
		return operations;
	}
}
