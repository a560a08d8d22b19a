// Stand-in for the PLM server's matrix.db.RelationshipWithSelect: only the members these programs call.
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

/** A connection found by a RelationshipQuery, with the selects asked of it. */
public class RelationshipWithSelect extends SelectData
{
    RelationshipWithSelect(Map<String, StringList> values)
    {
        super(values);
    }
}
