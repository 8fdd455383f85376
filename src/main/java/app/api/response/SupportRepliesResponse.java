/*
 * Turns support desk replies into PendingAlert items for display. Each entry in the replies array
 * may carry a tickets array of answers and a message of its own. Both produce alerts with a
 * localized title taken from the app context, and getReplies returns the collected list.
 */
package app.api.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpRequest;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.alert.PendingAlert;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class SupportRepliesResponse extends ServerResponse
{

    public SupportRepliesResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    public static SupportRepliesResponse parse( Object param )
    {
        if ( param instanceof HttpRequest) {
            return new SupportRepliesResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult(JSONObject body) throws Exception
    {
        super.parseResult(body);

        // Reset on each parse, so a body without replies gives an empty list.
        replies = new Vector<>();

        if( body.has("replies") ) {
            JSONArray jreplies = body.getJSONArray("replies");
            for (int i = 0; i < jreplies.length(); i++) {
                JSONObject jobj = jreplies.getJSONObject(i);

                if( jobj.has("tickets") ) {
                    JSONArray jtickets = jobj.getJSONArray("tickets");
                    // Within each entry, answers from tickets are added before the entry's own
                    // message, so the list follows the array order with tickets first.
                    for( int j=0; j<jtickets.length(); j++) {
                        JSONObject jticket = jtickets.getJSONObject(j);
                        // Each ticket requires id and text; the text is unescaped before use.
                        int msg_id = jticket.getInt("id");
                        String msg_title = AppApplication.getContext().getString(R.string.service_desk__answer);
                        String msg_body = StringUtils.unescape( jticket.getString("text") );
                        replies.add(new PendingAlert(msg_id,msg_title,msg_body));
                    }
                }
                
                if( jobj.has("message")) { // Запрос к техподдержке
                    // The id defaults to 0 when absent, so several such alerts can share id 0.
                    int msg_id = 0;
                    if( jobj.has("id") ) {
                        msg_id = jobj.getInt("id");
                    }
                    String msg_title = AppApplication.getContext().getString(R.string.service_desk__query);
                    String msg_body = StringUtils.unescape( jobj.getString("message") );
                    replies.add( new PendingAlert(msg_id, msg_title, msg_body) );
                }
            }
        }
    }

    public Vector<PendingAlert> getReplies()
    {
        return replies;
    }

    Vector<PendingAlert> replies;

}
