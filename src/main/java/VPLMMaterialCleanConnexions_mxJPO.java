/*
 * Finds CATMatConnection business objects whose semantic-relation path points at a business object
 * or connection that no longer exists, and writes an MQL script that deletes them; nothing is
 * deleted here. mxMain reads the options, opens a transaction if none is active, gathers broken
 * connection IDs, and hands them to WriteMqlFile. RetrieveBrokenMaterialConnections collects every
 * path end by kind and maps each end ID to the connections that reference it. It then asks
 * QueryExistingBusinessObjIDs or QueryExistingInstanceIDs which ends still exist, and the ends
 * missing from those answers select the connections to delete. Every database lookup by ID is
 * split into where clauses of up to _defaultStackNumber OR'd physicalid terms.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class VPLMMaterialCleanConnexions_mxJPO {

    /**
     * Page size passed to every query iterator; it is cast to short there, so it must stay within
     * the short range.
     */
    private static int _nPageSizeForIter = 1000;

    /**
     * Maximum number of physicalid terms OR'd into one where clause, both for input-file IDs and
     * for existence checks; for example, 1200 IDs give clauses of 500, 500 and 200 terms.
     */
    private final int _defaultStackNumber = 500;

    /**
     * Used by mxMain before the arguments are scanned, and by initFile when the name is null or
     * empty, so -outputfile overrides it only when given a value.
     */
    private final String _defaultFileName = "MaterialCleanConnections.mql";

    /**
     * Output script path; set to the default in mxMain and possibly replaced by scanArgs.
     */
    private String _fileName = null;

    // Type of ends element
    private String _businessObjectStr = "businessobject";

    /**
     * Path element kinds are compared with these two strings ignoring case; elements of any other
     * kind are still mapped to their connection but are never checked for existence.
     */
    private String _instanceStr = "connection";

    // Options
    private String _fileNameOfIDs = null; // -inputfile <file>

    /**
     * Set only by -inputfile; makes mxMain run one CATMatConnection query per batch of IDs read
     * from the file instead of one query over all of them.
     */
    private boolean _useFileForIDs = false;

    /**
     * Scan arguments
     * @param argv
     *            Argument strings
     * @return true if can continue
     */
    private boolean scanArgs(String[] argv) throws Exception
    {
        // With no arguments the defaults apply: all CATMatConnection objects are scanned and the
        // script goes to the default file.
        int nbArg = argv.length;
        if (nbArg == 0)
        {
            return true;
        }
        // An option consumes the next argument as its value only when one exists; a trailing
        // option without a value and any unknown argument are ignored.
        for (int i = 0; i < nbArg; i++)
        {
            if ("-outputfile".equals(argv[i]) && i + 1 < argv.length)
            {
                this._fileName = argv[++i];
            }
            if ("-inputfile".equals(argv[i]) && i + 1 < argv.length)
            {
                this._fileNameOfIDs = argv[++i];
                this._useFileForIDs = true;
            }
        }
        return true;
    }

    /**
     * Entry Point
     */
    public int mxMain(Context context, String[] args) throws Exception
    {
        Date startingDate = new Date();
        System.out.println("****** Starting VPLMMaterialCleanConnexion ******");
        System.out.println("****** Started at " + startingDate.toString() + " ******");
        try
        {
            // The default is assigned before scanning so that a later -outputfile value replaces
            // it.
            _fileName = _defaultFileName;

            boolean oktoPerform = scanArgs(args);

            if (!oktoPerform)
                return 0;

            // Ensure a transaction is opened
            if (!context.isTransactionActive())
            {
                System.out.println("****** Starting Transaction ******");
                context.start(true);
            }

            System.out.println("****** Retrieving List Of Broken Material Connections ******");
            StringList brokenRelationships = new StringList();
            // In input-file mode each clause selects at most 500 CATMatConnection objects by
            // physicalid, and the broken IDs found for each batch are appended in turn.
            if (_useFileForIDs)
            {
                List<String> vStartWhere = retrieveWhereClauseFromFile();
                for (String oneWhere : vStartWhere)
                {
                    brokenRelationships.addAll(RetrieveBrokenMaterialConnections(context, oneWhere));
                }
            }
            else
            {
                // Without an input file a null where expression means every CATMatConnection in
                // every vault is examined in a single pass.
                brokenRelationships = RetrieveBrokenMaterialConnections(context, null);
            }
            System.out.println("****** Number of Broken Connections: " + brokenRelationships.size() + " ******");

            // Only writes the deletion script; an empty list leaves no file at all.
            WriteMqlFile(brokenRelationships);

            System.out.println("****** Ending VPLMMaterialCleanConnexion ******");
            System.out.println("****** Ended at " + new Date().toString() + " ******");
        }
        catch (Exception e)
        {
            // The trace is printed before rethrowing so the failure is visible in the console as
            // well as to the caller.
            e.printStackTrace(System.err);
            throw e;
        }

        return 0;
    }

    /**
     * Retrieve list of Where Clause from an input file
     * @return list of Where Clause
     * @throws IOException
     */
    private List<String> retrieveWhereClauseFromFile() throws IOException
    {
        List<String> vReturnString = new ArrayList<String>();
        BufferedReader reader = null;
        StringBuffer sWhereClause = new StringBuffer();
        String line = null;
        int n = 0;
        try
        {
            // The file must contain one physical ID per line; an open failure prints a hint and is
            // rethrown, stopping mxMain before any query.
            reader = new BufferedReader(new FileReader(_fileNameOfIDs));
        }
        catch (FileNotFoundException e1)
        {
            System.out.println("An error occured when trying to open the file: " + _fileNameOfIDs);
            System.out.println("Please, check this file path or your privileges.");
            throw e1;
        }

        // Each line is quoted verbatim into a physicalid term, with no trimming, and the terms are
        // joined with OR.
        while ((line = reader.readLine()) != null)
        {
            sWhereClause.append("physicalid==\"");
            sWhereClause.append(line);
            sWhereClause.append("\" OR ");
            n++;
            // When a batch reaches 500 terms it is closed; for 1200 lines this yields clauses of
            // 500, 500 and 200 terms.
            if (n >= _defaultStackNumber)
            {
                // Removes the dangling " OR " after the last term so the clause is a valid
                // expression, then clears the buffer for the next batch.
                sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
                vReturnString.add(sWhereClause.toString());
                sWhereClause.delete(0, sWhereClause.length());
                n = 0;
            }
        }
        reader.close();
        // Flushes the last partial batch; an empty file yields an empty list, so mxMain runs no
        // query and reports zero connections.
        if (0 != sWhereClause.length())
        {
            sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
            vReturnString.add(sWhereClause.toString());
        }
        return vReturnString;
    }

    /**
     * Retrieve the list of broken connections
     * @param context
     * @param sWhereExpression optional where clause restricting the queried connections
     * @return Broken connections
     * @throws Exception
     */

    private StringList RetrieveBrokenMaterialConnections(Context context, String sWhereExpression) throws Exception
    {
        // declarations
        StringList strlBrokenConnectionsID = new StringList();
        try
        {
            // Ends are split by kind into business object IDs and connection IDs, each kept
            // unique, while the map keeps every connection ID that references a given end ID.
            StringList strlOutCATMaterialInstanceID = new StringList();
            StringList strlOutCATMaterialConnectionsID = new StringList();
            StringList strlOutCATMaterialBusObjID = new StringList();
            Map<String, List> mapEndElementVsOutCATMaterialConnectionsID = new HashMap<String, List>();

            // creation of the query to get all the CATMatConnection
            Query objectQuery = new Query();
            // Queries only objects of type CATMatConnection across all vaults, optionally narrowed
            // by the batch where clause.
            objectQuery.setBusinessObjectType("CATMatConnection");
            objectQuery.setVaultPattern("*");
            if (sWhereExpression != null)
            {
                objectQuery.setWhereExpression(sWhereExpression);
            }
            StringList objectSelectList = new StringList();
            // The kind and physicalid selects return parallel lists, so index i of one describes
            // the same path element as index i of the other.
            objectSelectList.add("paths[SemanticRelation].path.element.kind");
            objectSelectList.add("paths[SemanticRelation].path.element.physicalid");
            objectSelectList.add("physicalid");

            // execution of the query
            QueryIterator itQuery = objectQuery.getIterator(context, objectSelectList, (short) _nPageSizeForIter, null, false);

            while (itQuery.hasNext())
            {
                BusinessObjectWithSelect bomItem = (BusinessObjectWithSelect) itQuery.next();
                StringList elementKindNames = bomItem.getSelectDataList("paths[SemanticRelation].path.element.kind");
                StringList elementPathIds = bomItem.getSelectDataList("paths[SemanticRelation].path.element.physicalid");
                String sOutCATMaterialConnectionsID = bomItem.getSelectData("physicalid");

                // Objects that lack any of the three selected values are skipped entirely and can
                // never be reported as broken.
                if (null != elementKindNames && null != elementPathIds && null != sOutCATMaterialConnectionsID)
                {
                    int nBomPathsSize = elementKindNames.size();
                    int nBomTokenSize = elementPathIds.size();
                    // Checked only when assertions are enabled; otherwise the loop trusts that
                    // both lists have the same length.
                    assert (nBomPathsSize == nBomTokenSize);

                    for (int iPath = 0; iPath < nBomPathsSize; iPath++)
                    {
                        String sCurrentKind = (String) elementKindNames.get(iPath);
                        String sOutCATMaterialInstanceID = (String) elementPathIds.get(iPath);
                        // contains keeps each end ID once per list, so each one is queried only
                        // once however many connections point to it.
                        if (_businessObjectStr.equalsIgnoreCase(sCurrentKind))
                        {
                            if (!strlOutCATMaterialBusObjID.contains(sOutCATMaterialInstanceID))
                            {
                                strlOutCATMaterialBusObjID.add(sOutCATMaterialInstanceID);
                            }
                        }
                        else if (_instanceStr.equalsIgnoreCase(sCurrentKind))
                        {
                            if (!strlOutCATMaterialInstanceID.contains(sOutCATMaterialInstanceID))
                            {
                                strlOutCATMaterialInstanceID.add(sOutCATMaterialInstanceID);
                            }

                        }
                        // Every path element adds its connection to the end's list, whatever its
                        // kind, so a connection can appear several times under the same or
                        // different ends.
                        List outCATMaterialConnectionsPIDList = mapEndElementVsOutCATMaterialConnectionsID.get(sOutCATMaterialInstanceID);
                        if (null == outCATMaterialConnectionsPIDList)
                            outCATMaterialConnectionsPIDList = new ArrayList();
                        outCATMaterialConnectionsPIDList.add(sOutCATMaterialConnectionsID);
                        // add couple {TypedEnd.physicalid, CATMatConnection ID} in a hash map
                        mapEndElementVsOutCATMaterialConnectionsID.put(sOutCATMaterialInstanceID, outCATMaterialConnectionsPIDList);
                    }
                }
            }
            itQuery.close();
            objectQuery.close(context);

            // Skipped when no business object ends were seen, so no empty existence query is
            // built.
            if (0 < strlOutCATMaterialBusObjID.size())
            {
                StringList returnedPhysicalIDs = QueryExistingBusinessObjIDs(context, strlOutCATMaterialBusObjID);

                // remove existing Business Objects from the list of ID
                // left in the list: all ID found in the relationship, and not in the database
                strlOutCATMaterialBusObjID.removeAll(returnedPhysicalIDs);

                // add all materials from all ends in the list, using the hashmap
                for (Iterator itrStrOutCATMaterialBusObjID = strlOutCATMaterialBusObjID.iterator(); itrStrOutCATMaterialBusObjID.hasNext();)
                {
                    String strOutCATMaterialBusObjID = (String) itrStrOutCATMaterialBusObjID.next();
                    // The map lookup finds a list for every remaining ID, because each ID was put
                    // into the map in the same loop that added it to this list.
                    strlOutCATMaterialConnectionsID.addAll(mapEndElementVsOutCATMaterialConnectionsID.get(strOutCATMaterialBusObjID));
                }
            }
            // Connection ends are checked through a relationship query, since they are
            // relationships rather than business objects.
            if (0 < strlOutCATMaterialInstanceID.size())
            {
                // Check if each instance exist in the database
                // keep only those who don't
                StringList returnedPhysicalIDs = QueryExistingInstanceIDs(context, strlOutCATMaterialInstanceID);

                // remove existing instances from the list of ID
                // left in the list: all ID found in the relationship, and not in the database
                strlOutCATMaterialInstanceID.removeAll(returnedPhysicalIDs);

                // add all materials from all ends in the list, using the hashmap
                for (Iterator itrStrOutCATMaterialInstanceID = strlOutCATMaterialInstanceID.iterator(); itrStrOutCATMaterialInstanceID.hasNext();)
                {
                    String strOutCATMaterialInstanceID = (String) itrStrOutCATMaterialInstanceID.next();
                    strlOutCATMaterialConnectionsID.addAll(mapEndElementVsOutCATMaterialConnectionsID.get(strOutCATMaterialInstanceID));
                }
            }

            // remove duplicates
            // The HashSet does not keep the original order, so the order of the deletion script is
            // unspecified.
            ArrayList<String> duplicatesRemovedMqlList = new ArrayList<String>(new HashSet<String>(strlOutCATMaterialConnectionsID));

            // list to return
            strlBrokenConnectionsID.addAll(duplicatesRemovedMqlList);
        }
        catch (Exception e)
        {
            System.out.println("****** Error in RetrieveBrokenMaterialConnections ******");
            throw e;
        }

        return strlBrokenConnectionsID;
    }

    /**
     * Query the list of existing BusinessObjects
     * @param context
     * @param strlQueryBusObjID
     * @return List of existing business objects in the database
     * @throws Exception
     */

    private StringList QueryExistingBusinessObjIDs(Context context, StringList strlQueryBusObjID) throws Exception
    {
        // declarations
        StringList strlReturnExistingIDs = new StringList();
        System.out.println("****** Querying existing businessObjects ******");
        try
        {
            // Example: 1200 IDs give two full stacks of 500 and a last stack of 200; an exact
            // multiple of 500 gives no last stack.
            int nListSize = strlQueryBusObjID.size();
            int nNumberOfStacks = nListSize / _defaultStackNumber;
            int nSizeOfLastPackage = nListSize % _defaultStackNumber;
            List<StringBuffer> vStartWhere = new ArrayList<StringBuffer>();

            // Prepare all stacks
            for (int n = 0; n < nNumberOfStacks; ++n)
            {
                // Each full stack covers IDs from 500*n up to 500*(n+1), exclusive; they are
                // copied so the clause is built from a separate list.
                List<String> cursorInList = strlQueryBusObjID.subList(_defaultStackNumber * n, _defaultStackNumber * (n + 1));
                List<String> vListInput = new ArrayList<String>();
                vListInput.addAll(cursorInList);
                Iterator vListInputIterator = vListInput.iterator();
                StringBuffer sWhereClause = new StringBuffer();
                String line;

                while (vListInputIterator.hasNext())
                {
                    line = (String) vListInputIterator.next();
                    sWhereClause.append("physicalid==\"");
                    sWhereClause.append(line);
                    sWhereClause.append("\" OR ");
                }
                // Removes the trailing " OR " left after the final term of the stack.
                sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
                vStartWhere.add(sWhereClause);
            }
            // Add last stack
            if (0 < nSizeOfLastPackage)
            {
                // The last stack starts where the full stacks stop and holds the remaining
                // nSizeOfLastPackage IDs.
                List<String> cursorInList = strlQueryBusObjID.subList(_defaultStackNumber * nNumberOfStacks, _defaultStackNumber * nNumberOfStacks + nSizeOfLastPackage);
                List<String> vListInput = new ArrayList<String>();
                vListInput.addAll(cursorInList);
                Iterator vListInputIterator = vListInput.iterator();
                StringBuffer sWhereClause = new StringBuffer();
                String line;

                while (vListInputIterator.hasNext())
                {
                    line = (String) vListInputIterator.next();
                    sWhereClause.append("physicalid== \"");
                    sWhereClause.append(line);
                    sWhereClause.append("\" OR ");
                }
                sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
                vStartWhere.add(sWhereClause);
            }

            // One query per stack keeps each where clause at no more than 500 terms.
            for (int n = 0; n < vStartWhere.size(); ++n)
            {
                System.out.println("****** Querying in database ******");

                // creation of the query
                Query queryCATMaterial = new Query();
                queryCATMaterial.open(context);
                // Any type in any vault matches, so an end counts as existing whatever its type.
                queryCATMaterial.setBusinessObjectType("*");
                queryCATMaterial.setVaultPattern("*");
                queryCATMaterial.setWhereExpression(vStartWhere.get(n).toString());

                // selected attributes
                StringList objectSelectList = new StringList();
                objectSelectList.add("physicalid");

                // execution of the query
                QueryIterator itQuery;
                itQuery = queryCATMaterial.getIterator(context, objectSelectList, (short) _nPageSizeForIter);
                for (Iterator itQueryList = itQuery.iterator(); itQueryList.hasNext();)
                {
                    BusinessObjectWithSelect bomItem = (BusinessObjectWithSelect) itQueryList.next();
                    // Only IDs that really exist come back, so the caller can subtract this list
                    // from the requested IDs to find the missing ones.
                    strlReturnExistingIDs.add(bomItem.getSelectData("physicalid"));
                }
                itQuery.close();
                queryCATMaterial.close(context);
            }
        }
        catch (Exception e)
        {
            System.out.println("****** Error in QueryExistingBusinessObjIDs ******");
            throw e;
        }

        return strlReturnExistingIDs;
    }

    /**
     * QueryExistingInstanceIDs
     * @param context
     * @param strlQueryInstanceID
     * @return List of existing instances in the database
     * @throws Exception
     */
    private StringList QueryExistingInstanceIDs(Context context, StringList strlQueryInstanceID) throws Exception
    {
        System.out.println("****** Querying existing Instances ******");
        StringList strlReturnExistingIDs = new StringList();
        try
        {
            // Batching is identical to QueryExistingBusinessObjIDs: full stacks of 500 IDs plus a
            // last stack for the remainder.
            int nListSize = strlQueryInstanceID.size();
            int nNumberOfStacks = nListSize / _defaultStackNumber;
            int nSizeOfLastPackage = nListSize % _defaultStackNumber;
            List<StringBuffer> vStartWhere = new ArrayList<StringBuffer>();
            // Prepare all stacks
            for (int n = 0; n < nNumberOfStacks; ++n)
            {
                List<String> cursorInList = strlQueryInstanceID.subList(_defaultStackNumber * n, _defaultStackNumber * (n + 1));

                List<String> vListInput = new ArrayList<String>();
                vListInput.addAll(cursorInList);

                Iterator vListInputIterator = vListInput.iterator();
                StringBuffer sWhereClause = new StringBuffer();
                String line;
                while (vListInputIterator.hasNext())
                {
                    line = (String) vListInputIterator.next();
                    sWhereClause.append("physicalid== \"");
                    sWhereClause.append(line);
                    sWhereClause.append("\" OR ");
                }
                // Removes the trailing " OR " left after the final term of the stack.
                sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
                vStartWhere.add(sWhereClause);
            }
            // Add last stack
            if (0 < nSizeOfLastPackage)
            {
                // The last stack holds the IDs after the final full stack, for example IDs 1000 to
                // 1199 when 1200 were requested.
                List<String> cursorInList = strlQueryInstanceID.subList(_defaultStackNumber * nNumberOfStacks, _defaultStackNumber * nNumberOfStacks + nSizeOfLastPackage);
                List<String> vListInput = new ArrayList<String>();
                vListInput.addAll(cursorInList);

                Iterator vListInputIterator = vListInput.iterator();
                StringBuffer sWhereClause = new StringBuffer();
                String line;

                while (vListInputIterator.hasNext())
                {
                    line = (String) vListInputIterator.next();
                    sWhereClause.append("physicalid==\"");
                    sWhereClause.append(line);
                    sWhereClause.append("\" OR ");
                }
                sWhereClause.delete(sWhereClause.lastIndexOf(" OR "), sWhereClause.length());
                vStartWhere.add(sWhereClause);
            }

            for (int n = 0; n < vStartWhere.size(); n++)
            {
                System.out.println("****** Querying in database ******");

                // creation of the query
                RelationshipQuery queryCATMaterial = new RelationshipQuery();
                queryCATMaterial.setVaultPattern("*");
                queryCATMaterial.setWhereExpression(vStartWhere.get(n).toString());

                // selected attributes
                StringList objectSelectList = new StringList();
                objectSelectList.add("physicalid");
                RelationshipQueryIterator itQuery = queryCATMaterial.getIterator(context, objectSelectList, (short) _nPageSizeForIter);
                for (Iterator itQueryList = itQuery.iterator(); itQueryList.hasNext();)
                {
                    RelationshipWithSelect bomItem = (RelationshipWithSelect) itQueryList.next();
                    // Collects the physicalid of each relationship found; any requested ID missing
                    // here is treated as a deleted connection end.
                    strlReturnExistingIDs.add(bomItem.getSelectData("physicalid"));
                }
                itQuery.close();
                queryCATMaterial.close(context);
            }
        }
        catch (Exception e)
        {
            System.out.println("****** Error in QueryExistingInstanceIDs ******");
            throw e;
        }
        return strlReturnExistingIDs;
    }

    private BufferedWriter initFile(String fileName, boolean append) throws IOException
    {
        // A null or empty name falls back to the default file, so a writer is always opened on
        // some path.
        if (null == fileName || 0 == fileName.length())
        {
            fileName = _defaultFileName;
        }
        // Prints the path directly after the message in WriteMqlFile, so the console shows where
        // the script was written.
        System.out.println(fileName);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append)));
        return writer;
    }

    private BufferedWriter initMqlFile() throws IOException
    {
        // Opened with append false, so an existing script at that path is overwritten.
        BufferedWriter writer = initFile(_fileName, false);
        if (writer != null)
        {
            Date startingDate = new Date();
            // Lines starting with # form a header recording when the script was generated.
            writer.write("#\n");
            writer.write("# MQL file generated by VPLMMaterialCleanConnexions - " + startingDate.toString() + "\n");
            writer.write("#\n");
            writer.flush();
        }
        return writer;
    }

    private void WriteMqlFile(StringList BrokenConnections) throws IOException
    {
        int nNumberOfBrokenConnections = BrokenConnections.size();
        BufferedWriter writer;
        String strIdToDelete;
        Date completionDate;

        // Write the deletion script
        if (0 < nNumberOfBrokenConnections)
        {
            System.out.println("Some broken connections has been found. Mql file is generated : ");
            writer = initMqlFile();

            // Wrapping the deletes in one transaction lets the script apply all of them or none of
            // them when it is run.
            writer.write("\nstart transaction;\n");
            for (int n = 0; n < nNumberOfBrokenConnections; n++)
            {
                // Each connection is deleted by its physicalid with one delete bus statement per
                // line, and each line is flushed as it is written.
                writer.write("delete bus ");
                strIdToDelete = (BrokenConnections.elementAt(n)).toString();
                writer.write(strIdToDelete);
                writer.write("; \n");
                writer.flush();
            }
            completionDate = new Date();

            // The commit follows the last delete, and a footer records the time the script was
            // completed.
            writer.write("\ncommit transaction;\n");
            writer.write("\n");
            writer.write("#\n");
            writer.write("# deletion of broken material connections complete - " + completionDate.toString() + "\n");
            writer.write("#\n");
            writer.flush();
        }
        else
        {
            System.out.println("No broken connections found. Mql file is not created.");
        }
    }

}
