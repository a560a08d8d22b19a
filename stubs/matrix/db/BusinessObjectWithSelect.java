// Stand-in for the PLM server's matrix.db.BusinessObjectWithSelect: only the members these programs call.
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

/** A business object found by a Query, with the selects asked of it. */
public class BusinessObjectWithSelect extends SelectData
{
    BusinessObjectWithSelect(Map<String, StringList> values)
    {
        super(values);
    }
}
