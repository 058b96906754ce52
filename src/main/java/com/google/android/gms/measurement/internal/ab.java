/*
 * Checks strings against a filter read from an au record. The constructor validates the record
 * once and upper-cases the pattern and list unless the filter is case sensitive. a(String)
 * upper-cases its input in the same way, then applies the chosen match. If the record is invalid,
 * f is false and every check returns null.
 */
package com.google.android.gms.measurement.internal;

import com.google.android.gms.b.au;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

// String filter; match types: 1 regex, 2 prefix, 3 suffix, 4 contains, 5 equals, 6 in list.
class ab
{
    final boolean f;
    final int a;
    final boolean b;
    final String c;
    final List<String> d;
    final String e;

    /**
     * A filter is valid only when its type is non-zero and it has either a non-empty list (type 6)
     * or a non-null pattern string (any other type). Example: type 2 with a null b is invalid.
     */
    public ab(au filter)
    {
        boolean valid;
        Preconditions.checkNotNull(filter);
        if((filter.a != null) && (filter.a != 0))
        {
            if(filter.a == 6) {
                valid = !((filter.d == null) || (filter.d.length == 0));
            } else {
                valid = filter.b != null;
            }
        } else {
            valid = false;
        }
        if(valid)
        {
            a = filter.a;
            // A null case flag counts as case-insensitive.
            b = (filter.c != null) && (filter.c);
            // Regex and type 6 keep the string as given: the regex handles case through its own
            // compile flags, and type 6 matches against the list d rather than c.
            if((b) || (a == 1) || (a == 6))
            {
                c = filter.b;
            } else
            {
                c = filter.b.toUpperCase(Locale.ENGLISH);
            }
            d = ((filter.d == null) ? null : a(filter.d, b));
            if(a == 1)
            {
                e = c;
            } else
            {
                e = null;
            }
        } else
        {
            a = 0;
            b = false;
            c = null;
            d = null;
            e = null;
        }
        this.f = valid;
    }

    private List<String> a(String[] values, boolean caseSensitive)
    {
        List<String> normalized;
        if(caseSensitive)
        {
            normalized = Arrays.asList(values);
        } else
        {
            normalized = new ArrayList<String>();
            for(String value : values)
            {
                normalized.add(value.toUpperCase(Locale.ENGLISH));
            }
        }
        return normalized;
    }

    // Returns null when the filter is invalid or has an unknown match type.
    public Boolean a(String value)
    {
        Boolean result = null;
        if(f)
        {
            // Example: a case-insensitive prefix "AB" turns the input "abc" into "ABC", and
            // startsWith returns true. When the filter is valid, value must be non-null.
            if((!b) && (a != 1))
            {
                value = value.toUpperCase(Locale.ENGLISH);
            }
            switch(a)
            {
                case 1:
                    // 0x42 = CASE_INSENSITIVE | UNICODE_CASE
                    result = Pattern.compile(e, b ? 0 : 0x42).matcher(value).matches();
                break;
                case 2:
                    result = value.startsWith(c);
                break;
                case 3:
                    result = value.endsWith(c);
                break;
                case 4:
                    result = value.contains(c);
                break;
                case 5:
                    result = value.equals(c);
                break;
                case 6:
                    result = d.contains(value);
                break;
                default:
                    result = null;
                break;
            }
        }
        return result;
    }
}
