/*
 * Turns a push payload into a message: either a JSON object string, whose string-valued fields
 * become the data map and whose "mid" field becomes the id, or a PnsMessage whose fields are
 * copied. The click flag is 0 or 1 and can be overwritten later through setClick.
 */
package cn.com.gf.push;

import cn.com.gf.push.common.PnsMessage;
import cn.com.gf.push.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushMessage {
    private String mid = null;
    private Map<String, String> data = null;
    private int click = 0;

    public PushMessage(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            if(jobj != null) {
                if (this.data == null)
                    this.data = new HashMap<String, String>();
                Iterator<String> ikeys = jobj.keys();
                while(ikeys.hasNext()) {
                    String k = ikeys.next();
                    // Only string values are kept, so for {"mid":"a1","n":5} the map holds just
                    // mid.
                    if(jobj.get(k) instanceof String)
                        this.data.put(k, jobj.getString(k));
                }
                this.mid = this.data.get("mid");
            }
        } catch (Exception ex){
            // On bad JSON the error is logged, and mid and data stay null.
            LogUtil.Error("PushMessage", "parse json error: %s", ex.getMessage());
        }
    }

    public PushMessage(PnsMessage pm) {
        this.mid = pm.getMid();
        this.data = pm.getData();
        this.click = pm.getClick() > 0 ? 1 : 0;
    }

    @Override
    public String toString() {
        return "PushMessage [mid=" + mid + ", data=" + data + "]";
    }

    public String getMid() {
        return mid;
    }

    public int getClick() {
        return this.click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public Map<String, String> getData() {
        return data;
    }
}
