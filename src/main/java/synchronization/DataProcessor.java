/*
 * Applies server-sent sync records to the local database and collects acknowledgements to send
 * back. ProcessData picks a path by the sync type: an XML string carries one record with
 * EntityName, IsDeleted and XMLRow, while a JSON array carries many records with id, entityname,
 * remaining, sequence, isdeleted and xmlrow. Each xmlrow is wrapped in an Elements root, and every
 * element named after the table becomes a write through daSync.ExecuteStatements or a DELETE
 * through daSync.ExecuteQuery, with a where clause built from its attributes. ACKs gathered by
 * AddTxACK stay in jsonACKS until SendTxACKs posts them through MobileSync.
 */
package synchronization;

import android.content.ContentValues;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.beCommand;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utilities.CommandProcessor;

public class DataProcessor
{
    /**
     * Used only by SendTxACKs to post the queued acknowledgements.
     */
    private MobileSync obMobileSync = null;
    public beSyncInfo syncInfo;
    /**
     * Records still to come after the current one, recomputed for each JSON record as remaining
     * minus sequence.
     */
    public int Remaining = 0;
    /**
     * Batch size taken from the first record's remaining value; it is set only while zero, so a
     * reused instance keeps the first total.
     */
    public int TotalRecords = 0;
    /**
     * Per-entity count of rows written, created together with TotalRecords, so it stays null until
     * a JSON batch sets it.
     */
    public JSONObject jsonSummary = null;
    public JSONArray jsonACKS = null; //Transaction ACKs

    /**
     * Leaves syncInfo null, so it must be assigned before ProcessData runs; otherwise the
     * resulting exception is published and ProcessData returns false.
     */
    public DataProcessor() throws InstantiationException, IllegalAccessException
    {
        obMobileSync = new MobileSync();
    }

    public DataProcessor(String DeviceID, int UserID, String ObjXMLString) throws InstantiationException, IllegalAccessException
    {
        syncInfo = new beSyncInfo();
        syncInfo.DeviceID = DeviceID;
        syncInfo.UserID = UserID;
        syncInfo.Obj = ObjXMLString;
        syncInfo.SyncType = beSyncInfo.enumSyncType.XmlString;
        obMobileSync = new MobileSync();
    }

    public DataProcessor(beSyncInfo syncInfo) throws InstantiationException, IllegalAccessException
    {
        this.syncInfo = syncInfo;
        obMobileSync = new MobileSync();
    }

    /**
     * Returns false for any sync type other than XmlString or JSON, and for any exception, which
     * is published rather than thrown.
     */
    public boolean ProcessData()
    {
        boolean result = false;
        try
        {
            if (syncInfo.SyncType == beSyncInfo.enumSyncType.XmlString )
            {
                result = IntegrateXMLString();
            }
            else if (syncInfo.SyncType == beSyncInfo.enumSyncType.JSON)
            {
                result = IntegrateJSON();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessData");
        }
        return result;
    }


    private boolean IntegrateXMLString()
    {
        String processTableName = "";
        Document doc;
        Element top;
        Node nodexmlrow;
        boolean result = false;
        try
        {
            // An empty payload counts as success with nothing to apply.
            if (syncInfo.Obj.toString().equals("")) return true;
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse((getInputStream(syncInfo.Obj.toString())));
            top = doc.getDocumentElement();
            // A missing EntityName or IsDeleted element gives item(0) null; TextFromNode then
            // returns an empty string.
            processTableName = TextFromNode(top.getElementsByTagName("EntityName").item(0));
            nodexmlrow = top.getElementsByTagName("XMLRow").item(0);
            nodexmlrow.getTextContent();

            // Server exceptions and scripts are not applied on this path and report false. A
            // missing IsDeleted reads as an empty string, which parseBoolean treats as false.
            if (processTableName.equals("ServerException")) return result;
            if (processTableName.equals("Scripts")) return result;
            // Delete the element received.
            if (Boolean.parseBoolean(TextFromNode((top.getElementsByTagName("IsDeleted")).item(0))) == true)
            {
                result = DeleteXmlRow(processTableName, TextFromNode(nodexmlrow));
                return result;
            }

            // Stamps the written row with the current UTC time as UpdatedOn.
            result = ProcessXmlRow(processTableName, TextFromNode(nodexmlrow), DateTimeFunctions.GetUTCDateTimeAsString());
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "IntegrateXMLString");
        }
        return result;
    }

    private boolean IntegrateJSON()
    {
        boolean result = false;
        try
        {
            // Obj must hold a JSONArray here; another type throws, and the exception is published
            // so the method returns false.
            JSONArray jsonArray = (JSONArray) syncInfo.Obj;
            if(jsonArray.length() == 0) return true;
            String UpdatedOn = DateTimeFunctions.GetUTCDateTimeAsString();
            // For example, if the first record arrives with remaining 10 and sequence 1,
            // TotalRecords is 10, Remaining becomes 9 and progress reports 1 of 10.
            if(jsonArray.length() > 0 && this.TotalRecords == 0)
            {
                this.TotalRecords = jsonArray.getJSONObject(0).getInt("remaining");
                jsonSummary = new JSONObject();
            }
            for(int i=0; i < jsonArray.length(); i++)
            {
                JSONObject obj = jsonArray.getJSONObject(i);
                int id = obj.getInt("id");
                String entityname = obj.getString("entityname");
                int remaining = obj.getInt("remaining");
                int sequence = obj.getInt("sequence");
                boolean isdeleted = obj.getBoolean("isdeleted");
                String xmlrow = obj.getString("xmlrow");
                this.Remaining = remaining - sequence;
                SyncAgent.GetInstance().SyncProgress(this.TotalRecords - this.Remaining,this.TotalRecords);
                // result is not reset per record, so a ServerException record keeps the previous
                // record's value. The method returns the value from the last record handled.
                if (entityname.equals("ServerException")){
                    //Do nothing
                }
                else if (entityname.equals("Scripts"))
                {
                    // Script records are treated as applied whatever ProcessScripts returns, so
                    // they are acknowledged.
                    ProcessScripts(xmlrow);
                    result = true;
                }
                else if (isdeleted==true) {
                    // A successful delete registers the entity in jsonSummary without raising its
                    // count, so an entity seen only in deletions shows 0.
                    result = DeleteXmlRow(entityname, xmlrow);
                    if(result)
                       jsonSummary.put(entityname, jsonSummary.has(entityname) ? jsonSummary.getInt(entityname)  : 0);
                }
                else
                {
                    result = ProcessXmlRow(entityname, xmlrow, UpdatedOn);
                    if(result)
                        jsonSummary.put(entityname, jsonSummary.has(entityname) ? jsonSummary.getInt(entityname) + 1 : 1);
                }
                // A record whose insert, update or delete failed gets no ACK, so the server sends it again.
                if (result || entityname.equals("ServerException"))
                    AddTxACK(id,beSyncInfo.enumACK.ACK);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "IntegrateJSON");
        }
        return result;
    }

    /// <summary>
    /// Processes the XML received from the server
    /// </summary>
    private boolean ProcessXmlRow(String tableName, String xmlRow, String UpdatedOn)
    {
        boolean result = false;
        try
        {
            String xmlStringToProcess = "";
            // The single root lets xmlRow hold several sibling table elements, which a parser
            // would otherwise reject as a document.
            xmlStringToProcess = "<Elements>" + xmlRow + "</Elements>";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            daSync obda = new daSync();

            Element tmpxml = dbf.newDocumentBuilder().parse(getInputStream(xmlStringToProcess)).getDocumentElement();
            NodeList xmlElements = tmpxml.getElementsByTagName(tableName);

            result = false;
            for (int j = 0; j < xmlElements.getLength(); j++)
            {
                Node currentNode = xmlElements.item(j);
                ContentValues cv = new ContentValues();
                NamedNodeMap nodeMap = currentNode.getAttributes();
                // Attributes act as the match key. Each becomes an equality test except Updated,
                // which matches stored rows whose Updated is not later. For attributes ID="5" and
                // Updated="t", the clause joins [ID]="5" and [Updated]<="t" with and, in
                // attribute-map order. Double quotes inside values become spaces so they cannot
                // end the quoted literal.
                String WhereClause = "";
                for (int i = 0; i < nodeMap.getLength(); i++)
                {
                    Node node = nodeMap.item(i);
                    cv.put(node.getNodeName(), node.getTextContent());
                    if (WhereClause.equals(""))
                    {
                        if (node.getNodeName().equals("Updated"))
                        {
                            WhereClause = WhereClause + "[" + node.getNodeName() + "]<=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                        else
                        {
                            WhereClause = WhereClause + "[" + node.getNodeName() + "]=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                    else
                    {
                        if (node.getNodeName().equals("Updated"))
                        {
                            WhereClause = WhereClause + " and [" + node.getNodeName() + "]<=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                        else
                        {
                            WhereClause = WhereClause + " and [" + node.getNodeName() + "]=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                }

                // Child nodes fill the remaining columns by their names; the attribute values were
                // already put into cv, so the row also carries its key columns.
                NodeList subNodes = currentNode.getChildNodes();
                for (int i = 0; i < subNodes.getLength(); i++)
                {
                    Node subNode = subNodes.item(i);
                    cv.put(subNode.getNodeName(), subNode.getTextContent());
                }

                // Marks each written row with Uploaded set to 1 and stamps it with the caller's
                // UpdatedOn, which is the same for a whole JSON batch.
                cv.put("Uploaded", "1");
                cv.put("UpdatedOn", UpdatedOn);
                // Only the last element's outcome is returned; when no element is named tableName,
                // the result stays false.
                result = obda.ExecuteStatements(tableName, cv, WhereClause);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessXmlRow");
        }
        return result;
    }

    /**
     * Runs each Scripts element as a beCommand built from its CommandTypeID, Command and
     * CommandGUID children, with Source set to 1. A failing command is published and the rest
     * still run; the method returns false on every path.
     */
    private boolean ProcessScripts(String xmlRow)
    {
        Node currentNode;
        try
        {
            String xmlStringToProcess = "";
            xmlStringToProcess = "<Elements>" + xmlRow + "</Elements>";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            Element tmpxml = dbf.newDocumentBuilder().parse(getInputStream(xmlStringToProcess)).getDocumentElement();
            NodeList xmlElements = tmpxml.getElementsByTagName("Scripts");

            CommandProcessor processor = new CommandProcessor();

            for (int j = 0; j < xmlElements.getLength(); j++)
            {
                try {
                    beCommand command = new beCommand();
                    currentNode = xmlElements.item(j);
                    NamedNodeMap nodeMap = currentNode.getAttributes();
                    if (nodeMap.getLength() > 0)
                    {
                        if (nodeMap.item(0).getNodeName().equals("GUID"))
                            nodeMap.item(0).getTextContent();
                    }
                    NodeList subNodes = currentNode.getChildNodes();
                    for (int i = 0; i < subNodes.getLength(); i++)
                    {
                        Node subNode = subNodes.item(i);
                        // CommandTypeID must be an integer string, else Integer.valueOf throws and
                        // only this command is skipped.
                        if (subNode.getNodeName().equals("CommandTypeID"))
                            command.CommandTypeID = Integer.valueOf(subNode.getTextContent());
                        else if (subNode.getNodeName().equals("Command"))
                            command.Command = subNode.getTextContent();
                        else if(subNode.getNodeName().equals("CommandGUID"))
                            command.CommandGUID=subNode.getTextContent();
                    }
                    command.Source=1;
                    processor.ProcessCommand(command);
                }catch(Exception ex1) {
                    ExceptionManager.Publish(ex1, this.getClass().getSimpleName(), "ProcessScripts_ByCommand");
                }
            }
            return false;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessScripts");
        }
        return false;
    }

    /// <summary>
    /// Delete the row from a table
    /// </summary>
    private boolean DeleteXmlRow(String tableName, String xmlRow)
    {
        boolean result = false;
        try
        {
            String xmlStringToProcess = "";
            xmlStringToProcess = "<Elements>" + xmlRow + "</Elements>";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            daSync obda = new daSync();

            Element tmpxml = dbf.newDocumentBuilder().parse(getInputStream(xmlStringToProcess)).getDocumentElement();
            NodeList xmlElements = tmpxml.getElementsByTagName(tableName);

            result = false;

            for (int j = 0; j < xmlElements.getLength(); j++)
            {
                Node currentNode = xmlElements.item(j);
                ContentValues cv = new ContentValues();
                ContentValues cvdelcriteria = new ContentValues();
                NamedNodeMap nodeMap = currentNode.getAttributes();
                String WhereClause = "";
                // The where clause is built as in ProcessXmlRow. An element with no attributes
                // leaves it empty, so the DELETE has no WHERE and covers the whole table.
                String sql = "DELETE FROM " + tableName;
                for (int i = 0; i < nodeMap.getLength(); i++)
                {
                    Node node = nodeMap.item(i);
                    cv.put(node.getNodeName(), node.getTextContent());
                    cvdelcriteria.put(node.getNodeName(), node.getTextContent());
                    if (WhereClause.equals(""))
                    {
                        if (node.getNodeName().equals("Updated"))
                        {
                            WhereClause = WhereClause + "[" + node.getNodeName() + "]<=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                        else
                        {
                            WhereClause = WhereClause + "[" + node.getNodeName() + "]=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                    else
                    {
                        if (node.getNodeName().equals("Updated"))
                        {
                            WhereClause = WhereClause + " and [" + node.getNodeName() + "]<=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                        else
                        {
                            WhereClause = WhereClause + " and [" + node.getNodeName() + "]=\"" + node.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                }

                NodeList subNodes = currentNode.getChildNodes();
                for (int i = 0; i < subNodes.getLength(); i++)
                {
                    Node subNode = subNodes.item(i);
                    cv.put(subNode.getNodeName(), subNode.getTextContent());
                    cvdelcriteria.put(subNode.getNodeName(), subNode.getTextContent());
                }

                if (!WhereClause.equals(""))
                    sql = sql + " WHERE " + WhereClause;

                // Each element runs its own DELETE, and only the last one's result is returned.
                result = obda.ExecuteQuery(sql);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DeleteXmlRow");
        }
        return result;
    }

    /**
     * Stores one acknowledgement through daSync and reports false when it is not stored or an
     * exception occurs.
     */
    public boolean SaveACK(int id,String acktype)
    {
        boolean result = false;
        try {
            daSync obda = new daSync();
            if(obda.SaveACK(id, acktype)) {
                result = true;
            }else{
                result = false;
            }
        }catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveACK");
            result = false;
        }
       return result;
    }

    /**
     * Returns true when there is nothing to send. On an OK reply the list is replaced with an
     * empty array; on any other reply or an exception the ACKs stay queued for the next call and
     * false is returned.
     */
    public boolean SendTxACKs()
    {
        boolean result = true;
        try
        {
            if(jsonACKS !=null && jsonACKS.length()>0) {
                beSyncResult syncResult = obMobileSync.SendTxACKs(this.jsonACKS);
                if (syncResult.Result == beSyncResult.enumSyncResult.OK) {
                    this.jsonACKS = new JSONArray();
                } else {
                    result = false;
                }
            }
        } catch (Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"SendTxACK");
            result = false;
        }
        return result;
    }

    /**
     * Appends {"ID": id, "Type": type.getValue()} to jsonACKS, creating the array on first use.
     */
    public boolean AddTxACK(int id,beSyncInfo.enumACK type){
        boolean result=false;
        try
        {
            if (this.jsonACKS==null) {
                this.jsonACKS = new JSONArray();
            }
            JSONObject jsonTxACK = new JSONObject();
            jsonTxACK.put("ID",id);
            jsonTxACK.put("Type",type.getValue());
            this.jsonACKS.put(jsonTxACK);
            result = true;
        } catch (Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"AddTxACK");
            result = false;
        }
        return result;
    }


    /**
     * Encodes with the platform default charset. Any failure, including running out of memory, is
     * swallowed and yields null, which the XML parser then rejects with an exception.
     */
    private InputStream getInputStream(String value)
    {
        ByteArrayInputStream result = null;
        try
        {
            result = new ByteArrayInputStream(value.getBytes());
        }
        catch (OutOfMemoryError | Exception ex)
        {
        }
        return result;
    }

    /**
     * Concatenates the node values of the direct children. A null node causes an exception that is
     * published, and the result is an empty string.
     */
    private String TextFromNode(Node node)
    {
        StringBuilder output = new StringBuilder();
        try
        {
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                output.append(nodes.item(i).getNodeValue());
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "TextFromNode");
        }
        return output.toString();
    }

}
