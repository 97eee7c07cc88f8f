// Stand-in for the commander app's Replacer: renames a set of strings by a regular expression.
package com.seldatix.commander.utils;

import java.util.regex.Pattern;

public abstract class Replacer
{
    protected abstract int getNumberOfOriginalStrings();
    protected abstract String getOriginalString( int idx );
    protected abstract void setReplacedString( int idx, String replaced );

    /** A bad pattern throws before anything is replaced. */
    public void replace( String pattern, String replace_to ) {
        Pattern p = Pattern.compile( pattern );
        for( int i = 0; i < getNumberOfOriginalStrings(); i++ ) {
            String s = getOriginalString( i ), r = p.matcher( s ).replaceAll( replace_to );
            if( !r.equals( s ) ) setReplacedString( i, r );
        }
    }
}
