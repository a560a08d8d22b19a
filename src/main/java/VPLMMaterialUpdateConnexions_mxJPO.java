/*
 * Scans CATMatConnection objects for semantic-relation path elements whose stored proxy stamp
 * differs from the current update stamp of the business object or connection they point to, and
 * writes an MQL script that resets those stamps. mxMain drives the run: scanArgs may switch to an
 * id file, which retrieveWhereClauseFromFile turns into batched where clauses.
 * RetrieveOutOfDatePathsWithInfos then groups path elements by target physical id, and
 * QueryObjects batches those targets and sends each batch to QueryBusinessObjects or
 * QueryInstance. WriteMqlFile emits one "mod path" command per stale element. The instance fields
 * holding file names must be set before the queries run, and the code only writes the script
 * without changing any path itself.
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
import matrix.util.Pair;
import matrix.util.StringList;

public class VPLMMaterialUpdateConnexions_mxJPO {

	 /** Internal use: size of bulks result for iterator */
	 private static int _nPageSizeForIter = 1000;

	 /** Default stack size. 
	  */
	 private final int _defaultStackNumber = 500;
	 
	 /**
	  * Used by initFile whenever _fileName is null or empty, and copied into _fileName at the
	  * start of mxMain; no option changes the output name.
	  */
	 private final String _defaultFileName = "MaterialUpdateConnections.mql";
	 private String      _fileName = null;
	 /**
	  * Both fields are set only by the -inputfile option; without it the whole database of
	  * material connections is scanned.
	  */
	 private String      _fileNameOfIDs = null;
	 private boolean	 _useFileForIDs = false;
	 
	 /**
	  * These two strings do two jobs: they are compared case-insensitively with each path
	  * element's kind select, and they are passed as the type argument to QueryObjects to choose
	  * between the object query and the relationship query.
	  */
	 private String		_businessObjectStr = "businessobject";
	 private String		_instanceStr = "connection";

	 /**
	  * One path element to rewrite: the path id and element order locate it in the generated "mod
	  * path" command. The proxy stamp first holds the element's current value and is overwritten
	  * with the target's update stamp once the element is found stale, so after retrieval it holds
	  * the value to write.
	  */
	 public class PathAndInfo
	 {

		 private String _pathID;
		 private String _pathOrder;
		 private String _pathProxyStamp;
		 public PathAndInfo(String pathID, String pathOrder, String pathProxyStamp)
		 {
			 this._pathID = pathID;
			 this._pathOrder = pathOrder;
			 this._pathProxyStamp = pathProxyStamp;
		 }
		 public String getPathID()
		 {
			 return this._pathID;
		 }
		 public String getPathOrder()
		 {
			 return this._pathOrder;
		 }
		 public String getPathProxyStamp()
		 {
			 return this._pathProxyStamp;
		 }
		 public void setPathProxyStamp(String pathProxyStamp)
		 {
			 this._pathProxyStamp = pathProxyStamp;
		 }

	 }

	 /**
	  * Reads the command-line options.
	  */
	 private boolean scanArgs(String[] args) throws Exception
	 {
		 // No arguments keeps the full scan. Unknown arguments are skipped, and a trailing
		 // "-inputfile" with no value after it is ignored because of the bounds check. Every path
		 // returns true.
		 int nNbArgs = args.length;
		 if (nNbArgs== 0) {
			 return true; 
		 }

		 // Read each arg
		 for (int i = 0; i < nNbArgs; i++) {
			 // Manage input file option
			 if("-inputfile".equals(args[i]) && i + 1 < args.length) {
				 // The pre-increment consumes the value so it is not examined again as an option;
				 // if the option is repeated, the last file name wins.
				 _fileNameOfIDs = args[++i];
				 _useFileForIDs = true;
			 }
		 }
		 return true;
	 }

	 /**
	  * @param context the eMatrix <code>Context</code> object
	  * @param args optional "-inputfile &lt;file&gt;" giving the physical ids to check
	  * @throws Exception if the operation fails
	  */
	 public int mxMain(Context context, String[] args) throws Exception
	 {
		 Date bufferDate = new Date();

		 System.out.println("****** Starting VPLMMaterialUpdateConnexions ******");
		 System.out.println("****** Started at " + bufferDate.toString() + " ******");

		 try {
			 this._fileName = _defaultFileName;

			 if (!scanArgs(args))
				 return 0;

			 // A transaction is started only when the caller has not already opened one, so an
			 // existing transaction is reused rather than nested.
			 if (!context.isTransactionActive()) {
				 System.out.println("****** Starting Transaction ******");
				 context.start(true);
			 }

			 List<PathAndInfo> listPathAndInfo = new ArrayList<PathAndInfo>();

			 if(_useFileForIDs)
			 {
				 // Each id batch runs its own connection query and its own target lookups, and the
				 // stale elements from all batches are concatenated. An empty file gives no
				 // clauses, so nothing is queried and the count printed is 0.
				 List<String> listWhereClause = retrieveWhereClauseFromFile();
				 for(String whereClause : listWhereClause)
				 {
					 List<PathAndInfo> localPathAndInfo = RetrieveOutOfDatePathsWithInfos(context, whereClause);
					 listPathAndInfo.addAll(localPathAndInfo);
				 }
			 }
			 else
			 {
				 listPathAndInfo = RetrieveOutOfDatePathsWithInfos(context, null);
			 }
			 
			 System.out.println("****** Number of out-of-date Connections: " + listPathAndInfo.size() + " ******");

			 // When the list is empty, WriteMqlFile only prints a message and creates no file.
			 WriteMqlFile(listPathAndInfo);

			 System.out.println("****** Ending VPLMMaterialUpdateConnexions ******");
			 System.out.println("****** Ended at " + new Date().toString() + " ******");

		 } catch(IOException e) {
			 System.out.println("****** Ending VPLMMaterialUpdateConnexions ******");
			 System.out.println("****** Ended at " + new Date().toString() + " ******");
			 e.printStackTrace(System.err);
			 throw e;
		 } catch(Exception e) {
			 e.printStackTrace(System.err);
			 throw e;
		 }

		 return 0;
	 }
	 
	 /**
	  * Each file line is used verbatim, without trimming, as a physical id inside
	  * physicalid=="..." terms joined by OR, with at most _defaultStackNumber (500) ids per
	  * clause. For example, lines a, b, c give one clause: physicalid=="a" OR physicalid=="b" OR
	  * physicalid=="c". A blank line still yields a physicalid=="" term.
	  */
	 private List<String> retrieveWhereClauseFromFile() throws IOException
	 {
		 List<String> listWhereClause = new ArrayList<String>();
		 StringBuffer whereClause = new StringBuffer();
		 String inputLine = null;
		 BufferedReader fileReader = null;
		 int nbSize = 0;
		 
		 try
		 {
			 fileReader = new BufferedReader(new FileReader(_fileNameOfIDs));
		 }
		 catch(FileNotFoundException e)
		 {
			 System.out.println("An error occured when trying to open the file: "+ _fileNameOfIDs);
			 System.out.println("Please, check this file path or your privileges.");
			 throw e;
		 }
		 while ((inputLine = fileReader.readLine()) != null)
		 {
			 whereClause.append("physicalid==\"");
			 whereClause.append(inputLine);
			 whereClause.append("\"");
			 whereClause.append(" OR ");
			 nbSize++;
			 // When a batch is full, the trailing " OR " is cut, the clause is stored, and the
			 // buffer and counter are reset. With exactly 500 lines the buffer ends empty, so the
			 // check after the loop adds no extra clause.
			 if(nbSize >= _defaultStackNumber)
			 {
				 whereClause.delete(whereClause.lastIndexOf(" OR "), whereClause.length());
				 listWhereClause.add(whereClause.toString());
				 whereClause.delete(0, whereClause.length());
				 nbSize = 0;
			 }
		 }
		 fileReader.close();
		 // if there is some limited size left, we need to take into account them
		 if(0 != whereClause.length())
		 {
			 whereClause.delete(whereClause.lastIndexOf(" OR "), whereClause.length());
			 listWhereClause.add(whereClause.toString());
		 }
		 return listWhereClause;
	 }

	 /**
	  * Retrieve the out-of-date path elements (that is to say path elements 
	  * having a proxystamp different from the update stamp of the object they point to).  
	  *
	  * @param context the eMatrix <code>Context</code> object
	  * @param whereClause optional where expression restricting the material connections
	  * @return an <code>List</code> object.
	  * @throws Exception if the operation fails 
	  */
	 private List<PathAndInfo> RetrieveOutOfDatePathsWithInfos(Context context, String whereClause)
	 throws Exception
	 {
		 // The method works in two rounds: it reads every path element of the matching
		 // connections, then looks up the current stamps of their targets and keeps the elements
		 // whose stamps differ.
		 List<PathAndInfo> listPathsWithInfo = new ArrayList<PathAndInfo>();
		 // This map is keyed by target physical id. Several elements, even from different
		 // connections, can point to the same target, so one stamp lookup later serves all of
		 // them.
		 Map<String, List<PathAndInfo>> mapPathInfo = new HashMap<String,List<PathAndInfo>>();

		 try
		 {          //Query material connections
			 StringList slBusinessObjectPhysicalIds = new StringList();
			 StringList slInstancePhysicalIds = new StringList();

			 Query query = new Query();
			 query.setBusinessObjectType("CATMatConnection");
			 query.setVaultPattern("*");
			 if(null != whereClause)
				 query.setWhereExpression(whereClause);
			 StringList selectList = new StringList();
			 // The five selects return parallel lists with one entry per path element, so index j
			 // in each list describes the same element. The loop below relies on the lists being
			 // the same length as the pathid list.
			 selectList.add("paths[SemanticRelation].path.element.pathid");
			 selectList.add("paths[SemanticRelation].path.element.order");
			 selectList.add("paths[SemanticRelation].path.element.proxystamp");
			 selectList.add("paths[SemanticRelation].path.element.physicalid");
			 selectList.add("paths[SemanticRelation].path.element.kind");
			 QueryIterator queryIterator=null;
			 // Results are fetched in pages of _nPageSizeForIter (1000), which is cast to short; a
			 // value above 32767 would not fit.
			 queryIterator = query.getIterator(context, selectList, (short) _nPageSizeForIter, null, false);
			 while(queryIterator.hasNext()) {
				 

				 BusinessObjectWithSelect businessObj = (BusinessObjectWithSelect) queryIterator.next();
				 StringList slPathID = businessObj.getSelectDataList("paths[SemanticRelation].path.element.pathid");
				 StringList slPathOrder = businessObj.getSelectDataList("paths[SemanticRelation].path.element.order");
				 StringList slPathProxyStamp = businessObj.getSelectDataList("paths[SemanticRelation].path.element.proxystamp");
				 StringList slPathPhysicalID = businessObj.getSelectDataList("paths[SemanticRelation].path.element.physicalid");
				 StringList slPathKind = businessObj.getSelectDataList("paths[SemanticRelation].path.element.kind");
				 // Skip objects missing any of the path selects
				 if( null == slPathID || null == slPathOrder || null == slPathProxyStamp || null == slPathPhysicalID || null == slPathKind )
					 continue;
				 int sizeListGene = slPathID.size();
				 for (int j=0 ; j< sizeListGene; j++) {
					 String strPathID = ((String) slPathID.get(j));
					 String strPathOrder =  ((String) slPathOrder.get(j));
					 String strPathinitialProxyStamp = ((String) slPathProxyStamp.get(j));
					 String strPathPhysicalID = ((String) slPathPhysicalID.get(j));
					 String strPathKind = ((String) slPathKind.get(j));
					 PathAndInfo pathAndInfo = new PathAndInfo(strPathID,strPathOrder,strPathinitialProxyStamp);
					 // Get-or-create: the element is appended to the target's existing list, or to
					 // a new one. The put is harmless when the list already exists.
					 List<PathAndInfo> localListPathAndInfo = new ArrayList<PathAndInfo>();
					 if(mapPathInfo.containsKey(strPathPhysicalID))
					 {
						 localListPathAndInfo = mapPathInfo.get(strPathPhysicalID);
					 }
					 localListPathAndInfo.add(pathAndInfo);
					 mapPathInfo.put(strPathPhysicalID, localListPathAndInfo);
					 // Target ids are split by kind into two lists without duplicates. An element
					 // of any other kind stays in the map but its id is never queried, so it is
					 // never reported.
					 if(_businessObjectStr.equalsIgnoreCase(strPathKind) && !slBusinessObjectPhysicalIds.contains(strPathPhysicalID))
						 slBusinessObjectPhysicalIds.add(strPathPhysicalID);
					 else if(_instanceStr.equalsIgnoreCase(strPathKind) && !slInstancePhysicalIds.contains(strPathPhysicalID))
						 slInstancePhysicalIds.add(strPathPhysicalID);
				 } // end loop on paths
			 }// end search on paths

			// The connection iterator and query are closed before the target lookups start.
			queryIterator.close();
			query.close(context);
			 // QueryObjects returns a new ArrayList, so the instance results can be appended to
			 // the object results directly.
			 List<Pair<String, String>> listPhysicalIdUpdateStamp = QueryObjects(context,_businessObjectStr, slBusinessObjectPhysicalIds);
			 listPhysicalIdUpdateStamp.addAll(QueryObjects(context,_instanceStr, slInstancePhysicalIds));

			 for(Pair<String, String> physicalIdUpdateStamp : listPhysicalIdUpdateStamp)
			 {
				 String physicalId = physicalIdUpdateStamp.getKey();
				 String updateStamp = physicalIdUpdateStamp.getValue();
				 // The lookup key is the physicalid returned by the target query, which is
				 // expected to match the physicalid selected on the path element.
				 List<PathAndInfo> listBoundPathAndInfo = mapPathInfo.get(physicalId);
				 for(PathAndInfo pathAndInfo: listBoundPathAndInfo)
				 {
					 // An element is stale when its stamp differs from the target's stamp,
					 // ignoring case. Every element pointing to that target is checked, and each
					 // stale one takes the new stamp and is added to the result.
					 if(!updateStamp.equalsIgnoreCase(pathAndInfo.getPathProxyStamp()))
					 {
						 pathAndInfo.setPathProxyStamp(updateStamp);
						 listPathsWithInfo.add(pathAndInfo);
					 }
				 }
			 }

		 }// end try
		 catch (Exception e) {
			 System.out.println("****** Error in RetrieveOutOfDatePathsWithInfos ******");
			 throw e;
		 }
		 return listPathsWithInfo;
	 } // end  RetrieveOutOfDatePathWithInfos


	 /**
	  * Splits the ids into where clauses of at most _defaultStackNumber ids and runs the query
	  * chosen by type for each clause. For example, 1234 ids give nbBoucles = 2 and
	  * nbBouclesRestantes = 234, so three clauses of 500, 500 and 234 ids. Empty input returns an
	  * empty list before any query is made.
	  */
	 private List<Pair<String, String>> QueryObjects (Context context, String type, StringList inlistIDs)
	 throws Exception
	 {

		 System.out.println("****** Querying " + type + " ******");

		 List<Pair<String, String>> listPhysicalIdUpdateStamp = new ArrayList<Pair<String, String>>();
		 if (inlistIDs.isEmpty())
			 return listPhysicalIdUpdateStamp;
		 try {

				 //Define the number of boucles 
				 int numberOfIds = inlistIDs.size();
				 int sizeStack = this._defaultStackNumber;
				 int nbBoucles = numberOfIds/sizeStack;
				 int nbBouclesRestantes = numberOfIds%sizeStack;
				 List<StringBuffer> whereClauses = new ArrayList<StringBuffer>();
				 //Create the whereclause
				 for(int i = 0; i < nbBoucles; i++)
				 {
				 	// Batch i covers the half-open index range [500*i, 500*(i+1)); the sub-list is
				 	// copied before it is iterated.
				 	List<String> subListPartIds = inlistIDs.subList(sizeStack * i, sizeStack * (i+1));
				 	Iterator<String> literator = new ArrayList<String>(subListPartIds).iterator();
					StringBuffer whereClause = new StringBuffer();
				 	while(literator.hasNext())
				 	{
				 		whereClause.append("physicalid==\"");
				 		whereClause.append(literator.next());
				 		whereClause.append("\"");
				 		whereClause.append(" OR ");
				 	}
				 	whereClause.delete(whereClause.lastIndexOf(" OR "), whereClause.length());
				 	whereClauses.add(whereClause);
				 }

				 // The remaining ids start after the last full batch. When the remainder is 0 this
				 // range is empty, lastWhereClause stays empty, and no clause is added.
				 List<String> subListPartNumbers =  inlistIDs.subList(sizeStack * nbBoucles, sizeStack * nbBoucles + nbBouclesRestantes);
				 Iterator<String> literator = new ArrayList<String>(subListPartNumbers).iterator();
				 StringBuffer lastWhereClause = new StringBuffer();
				 while(literator.hasNext())
				 {
					 lastWhereClause.append("physicalid== \"");
					 lastWhereClause.append(literator.next());
					 lastWhereClause.append("\"");
					 lastWhereClause.append(" OR ");
				 }
				 // the remaining ids, if any, make the last where clause
				 if(0 != lastWhereClause.length())
				 {
					 lastWhereClause.delete(lastWhereClause.lastIndexOf(" OR "), lastWhereClause.length());
					 whereClauses.add(lastWhereClause);
				 }
				 
				 for(int i = 0; i < whereClauses.size(); i++)
				 {
					 System.out.println("****** Querying in database ******");

					 // A type matching neither kind string builds the clauses but runs no query,
					 // so the result stays empty.
					 if(_businessObjectStr.equalsIgnoreCase(type))
					 {
						 List<Pair<String, String>> listPhysicalIdUpdateStampTmp = QueryBusinessObjects(context, whereClauses.get(i).toString());
						 listPhysicalIdUpdateStamp.addAll(listPhysicalIdUpdateStampTmp);
					 }
					 if(_instanceStr.equalsIgnoreCase(type))
					 {
						 List<Pair<String, String>> listPhysicalIdUpdateStampTmp = QueryInstance(context, whereClauses.get(i).toString());
						 listPhysicalIdUpdateStamp.addAll(listPhysicalIdUpdateStampTmp);
					 }
				 }
		 }
		 catch (Exception e) {
			 System.out.println("****** Error in QueryObjects ******");
			 throw e;
		 }

		 return listPhysicalIdUpdateStamp;
	 }// end QueryOjbects

	 /**
	  * Queries objects of every type in every vault that match the physicalid clause, and returns
	  * one (physicalid, stamp) pair per object. The stamp comes from the PLMEntity.C_updatestamp
	  * attribute unless that attribute is "-1".
	  */
	 private List<Pair<String, String>> QueryBusinessObjects(Context context, String whereClause)
	 throws Exception {

		List<Pair<String, String>> listPhysicalIdUpdateStamp = new ArrayList<Pair<String, String>>();
		try
		{
		
			 Query query = new Query();
			 query.open(context);
			 query.setBusinessObjectType("*");
			 query.setVaultPattern("*");
			 query.setWhereExpression(whereClause);
			
			 StringList selectList = new StringList();
			 selectList.add("physicalid");
			 selectList.add("updatestamp");
			 selectList.add("attribute[PLMEntity.C_updatestamp]");
			 String strPhysicalId = null;
			 String strUpdateStamp = null;
			
			 QueryIterator queryIterator=null;
			 // This iterator is read through iterator() below, which goes through all pages of
			 // results.
			 queryIterator = query.getIterator(context, selectList,(short) _nPageSizeForIter);
	
			 // Stamps from the C_updatestamp attribute are left-padded to 32 characters so they
			 // can be compared with the stamps held on path elements. A value of 5 characters gets
			 // 27 leading 'A's. A value longer than 32 characters makes the substring length
			 // negative and throws, and the catch below reports the error and passes it on, so the
			 // run fails.
			 String padChar = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"; //32 times "A", used to left-pad the stamp
			 String padCharNeg = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
			
			 for (Iterator it = queryIterator.iterator(); it.hasNext();) {
			 BusinessObjectWithSelect businessObj = (BusinessObjectWithSelect) it.next();
			 strPhysicalId = businessObj.getSelectData("physicalid").toString();
			 String alternateUpdateStamp = businessObj.getSelectData("attribute[PLMEntity.C_updatestamp]").toString();
			 // "-1" marks an unfilled attribute. In that case the object's own updatestamp is used
			 // as returned, with no padding.
			 if ( alternateUpdateStamp.equals("-1"))  {
			 //	The attribute has not been filled.
			 //	We gather the physical stamp from the BO
				 strUpdateStamp = businessObj.getSelectData("updatestamp").toString();
			 }
			 else if (alternateUpdateStamp.startsWith("-")) {
				 // A leading minus is removed, and the rest is left-padded with 'F' instead of 'A'
				 // to 32 characters. For example, "-12345" becomes "12345" preceded by 27 'F'
				 // characters.
				 alternateUpdateStamp=alternateUpdateStamp.substring(1);
				 strUpdateStamp = padCharNeg.substring(0, padCharNeg.length()-alternateUpdateStamp.length()) + alternateUpdateStamp;
			 }
			 else {
			 //	Left-pad the value to 32 characters
				 strUpdateStamp =  padChar.substring(0, padChar.length()-alternateUpdateStamp.length()) + alternateUpdateStamp;
			 }
	
			 listPhysicalIdUpdateStamp.add(Pair.make(strPhysicalId, strUpdateStamp));
	
			 }//end found
			 queryIterator.close();
			 query.close(context);
		 }
		 catch (Exception e) {
				 System.out.println("****** Error in QueryBusinessObjects ******");
				 throw e;
		 }

		return listPhysicalIdUpdateStamp; 
	 } // end QueryBusinessObjects


	 /**
	  * Works the same way as QueryBusinessObjects, but for connections. It uses a relationship
	  * query and takes its stamp from the PLMInstance.C_updatestamp attribute, falling back to the
	  * connection's updatestamp when that attribute is "-1".
	  */
	 private List<Pair<String, String>> QueryInstance(Context context, String whereClause)
	 throws Exception
	 {
		 List<Pair<String, String>> listPhysicalIdUpdateStamp = new ArrayList<Pair<String, String>>();
		 try {           // Now query the connections
			 RelationshipQuery wideAggregateQuery = new RelationshipQuery();
			 wideAggregateQuery.setVaultPattern("*");
			 wideAggregateQuery.setWhereExpression(whereClause);

			 StringList aSelectAggregate = new StringList();
			 aSelectAggregate.add("physicalid");
			 aSelectAggregate.add("updatestamp");
			 aSelectAggregate.add("attribute[PLMInstance.C_updatestamp]");

			 String strPhysicalId = null;
			 String strUpdateStamp = null;

			 RelationshipQueryIterator wideAggregateQueryIterator=wideAggregateQuery.getIterator(context, aSelectAggregate,(short) _nPageSizeForIter);

			 String padChar = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"; //32 times "A", used to left-pad the stamp
			 String padCharNeg = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
			 for (Iterator it = wideAggregateQueryIterator.iterator(); it.hasNext();) {
				 // For each instances, verify the updatestamp
				 RelationshipWithSelect aggregatedRel = (RelationshipWithSelect) it.next();
				 strPhysicalId = aggregatedRel.getSelectData("physicalid").toString();
				 String alternateUpdateStamp = aggregatedRel.getSelectData("attribute[PLMInstance.C_updatestamp]").toString();

				 if ( alternateUpdateStamp.equals("-1"))  {
				                        // The attribute has not been filled.
				 				// We gather the physical stamp from the connection
				 	strUpdateStamp = aggregatedRel.getSelectData("updatestamp").toString();
				 }
				 else if(alternateUpdateStamp.startsWith("-")) {
				 	// As with business objects, a negative value loses its sign and is padded with
				 	// 'F'. A value longer than 32 characters gives a negative substring length and
				 	// throws, which the catch reports and passes on.
				 	alternateUpdateStamp=alternateUpdateStamp.substring(1);
				 	strUpdateStamp = padCharNeg.substring(0, padCharNeg.length()-alternateUpdateStamp.length()) + alternateUpdateStamp;
				 }
				 else {
					 // A positive value is left-padded with 'A' to 32 characters so it can be
					 // compared, as a string, with the proxy stamps read from the path elements.
					 strUpdateStamp = padChar.substring(0, padChar.length()-alternateUpdateStamp.length()) + alternateUpdateStamp;
				 }

				 listPhysicalIdUpdateStamp.add(Pair.make(strPhysicalId, strUpdateStamp));
			 }
			 wideAggregateQueryIterator.close();
			 wideAggregateQuery.close(context);
		 }
		 catch (Exception e) {
				 System.out.println("****** Error in QueryInstance ******");
				 throw e;
		 }
		 return listPhysicalIdUpdateStamp;
	 } // end QueryInstance


	 /** Opens a writer on the given file, falling back to the default file name.
	  * @return the writer
	  * @throws IOException
	  */
	 private BufferedWriter initFile(String fileName, boolean append) throws IOException
	 {
		 // A null or empty name falls back to the default. With append set to false, an existing
		 // file is truncated. The chosen name is printed so the operator can find the script.
		 if (null == fileName || fileName.length() == 0)
			 fileName = this._defaultFileName;
		 System.out.println(fileName);
		 return new BufferedWriter(
				 new OutputStreamWriter (new FileOutputStream(fileName,append)));
	 }

	 /** Creates the MQL file and writes its header.
	  * @return the writer
	  * @throws IOException
	  */
	 private BufferedWriter initMqlFile() throws IOException
	 {
		 // The file is always opened in overwrite mode, so each run replaces the previous script.
		 // The header lines start with '#'.
		 BufferedWriter writer= initFile(this._fileName, false);
		 if (null != writer) { 

			 Date bufferDate = new Date();
			 writer.write("#\n");
			 writer.write("# MQL file generated by VPLMMaterialUpdateConnexions - " + bufferDate.toString() + "\n");
			 writer.write("#\n");
			 writer.flush();
		 }
		 return writer; 
	 }

	 /**
	  * Creation of the MQL File 
	  */
	 private void WriteMqlFile (List<PathAndInfo> listPathAndInfo) throws IOException {
		 // Treat report 
		 int nbModifiedPaths = listPathAndInfo.size();
		 // Each stale element becomes one line of the form "mod path <pathid> element <order>
		 // proxystamp <stamp>;". All lines sit between a single "start transaction" and "commit
		 // transaction" pair, and nothing is written when the list is empty.
		 if(0 >= nbModifiedPaths)
		 {
			 System.out.println("No out of date connections found. Mql file is not created.");
			 return;
		 }

		 System.out.println("Some out of date connections ( " + nbModifiedPaths +" cnx ) have been found. Mql file is generated : ");

		 BufferedWriter writer = initMqlFile();   
		 writer.write("\nstart transaction;\n");
		 for (PathAndInfo pathAndInfo: listPathAndInfo) {
			 writer.write("mod path ");
			 writer.write(pathAndInfo.getPathID());
			 writer.write(" element ");
			 writer.write(pathAndInfo.getPathOrder());
			 writer.write(" proxystamp ");
			 writer.write(pathAndInfo.getPathProxyStamp());
			 writer.write("; \n");
			 // Flushing after every command keeps the lines already written in the file if a later
			 // write fails.
			 writer.flush();
		 }// end loop to have mql lines

		 Date bufferDate = new Date();
		 // The commit and the closing comment are written only after every command, so a script
		 // cut short by an error has no commit line.
		 writer.write("\n commit transaction;\n");
		 writer.write("\n");
		 writer.write("#\n");
		 writer.write("# update of material connections complete - " + bufferDate.toString() + "\n");
		 writer.write("#\n");
		 writer.flush();

		 writer.close();
	 } // end WriteMqlFile

	 
}
