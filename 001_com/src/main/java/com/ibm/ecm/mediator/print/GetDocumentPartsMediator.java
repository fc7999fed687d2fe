/*
 * Turns per-document lists of content elements into a JSON reply for printing. Both setDocumentIds
 * and setContentElementListMap must be called before toJSONObject. It walks the ids in their given
 * order and looks up each id's list in the map. For each element it emits the position, sequence
 * number and MIME type, and it adds a grand total.
 */
package com.ibm.ecm.mediator.print;

import com.filenet.api.core.ContentTransfer;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class GetDocumentPartsMediator extends BaseMediator {

    private static final long serialVersionUID = 3606471720667027915L;
    /**
     * Keyed by document id; toJSONObject expects an entry for every id in documentIds.
     */
    private Map<String, List<ContentTransfer>> contentElementListMap;
    private String[] documentIds;

    public GetDocumentPartsMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    /**
     * Sets the content element list for each document.
     * @param contentElementListMap loaded content elements per documentId
     */
    public void setContentElementListMap(Map<String, List<ContentTransfer>> contentElementListMap) {
        this.contentElementListMap = contentElementListMap;
    }

    public void setDocumentIds(String[] ids) {
        this.documentIds = ids;
    }

    @Override
    public JSONObject toJSONObject() {
        final String methodName = "toJSONObject";
        JSONObject jsonObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        contentElementListMap.keySet().iterator();
        int count = 0;
        // Output order follows documentIds, not the map's key order, and a repeated id produces a
        // repeated entry.
        for (int i = 0; i < documentIds.length; i++) {
            String id = documentIds[i];
            JSONObject jsonDoc = new JSONObject();
            jsonDoc.put("id", id);
            JSONArray contentElements = new JSONArray();
            List<ContentTransfer> contentElementList = contentElementListMap.get(id);
            for (int j = 0; j < contentElementList.size(); j++) {
                ContentTransfer ct = contentElementList.get(j);
                JSONObject jsonCE = new JSONObject();
                // index is the zero-based position in this document's list; partNumber is read
                // from the element itself and reported separately.
                jsonCE.put("index", j);
                jsonCE.put("partNumber", ct.get_ElementSequenceNumber());
                jsonCE.put("contentType", ct.get_ContentType());
                contentElements.add(jsonCE);
                // count totals elements across all documents; for example, ids with 2 and 3
                // elements give count 5.
                count++;
            }
            jsonDoc.put("contentElements", contentElements);
            jsonArray.add(jsonDoc);
        }
        
        jsonObject.put("documentContentElements", jsonArray);
        jsonObject.put("count", count);
        Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString()); //$NON-NLS-1$
        return jsonObject;
    }
}
