// Part of the stand-in for the PLM server's matrix.db API: what an object found by a query answers.
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

/** The values of the selects asked of one object. */
abstract class SelectData
{
    private final Map<String, StringList> values;

    SelectData(Map<String, StringList> values)
    {
        this.values = values;
    }

    /** The first value of the select, or null where the object has none. */
    public String getSelectData(String select)
    {
        StringList list = values.get(select);
        return null == list ? null : list.get(0);
    }

    /** All values of the select, in order, or null where the object has none. */
    public StringList getSelectDataList(String select)
    {
        return values.get(select);
    }
}
