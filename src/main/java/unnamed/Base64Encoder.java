/*
 * Encodes bytes as Base64 text. Each three input bytes are packed into one 24-bit int and split
 * into four 6-bit indices into ALPHABET, and a padded tail handles one or two leftover bytes.
 */
package unnamed;

/**
 * Standard Base64 alphabet with "=" padding, on one line.
 */
public class Base64Encoder
{
    static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode( byte[] in )
    {
        return encodeInto( in, 0, in.length, null ).toString();
    }

    public static StringBuffer encodeInto( byte[] in, int start, int count, StringBuffer out )
    {
        if( out == null )
        {
            out = new StringBuffer( ( 3 * in.length ) / 2 );
        }

        // end is the last index at which a full triple still fits. With count 5 from start 0, end
        // is 2, so one triple is encoded and i stops at 3.
        int end = start + count - 3;
        int i = start;

        while( i <= end )
        {
            int thirtyTwo = ( ( in[i] & 0xFF ) << 16 ) | ( ( in[ i + 1 ] & 0xFF ) << 8 ) | ( in[ i + 2 ] & 0xFF );
            out.append( ALPHABET[ ( thirtyTwo >> 18 ) & 0x3F ] );
            out.append( ALPHABET[ ( thirtyTwo >> 12 ) & 0x3F ] );
            out.append( ALPHABET[ ( thirtyTwo >> 6 ) & 0x3F ] );
            out.append( ALPHABET[ thirtyTwo & 0x3F ] );
            i += 3;
        }

        // d is minus the number of leftover bytes. In that example d is 3 - 5 = -2, which gives
        // three characters and one "="; one leftover byte gives "==", and none adds nothing.
        int d = i - ( start + count );
        if( d == -2 )
        {
            int thirtyTwo = ( ( in[i] & 0xFF ) << 16 ) | ( ( in[ i + 1 ] & 0xFF ) << 8 );
            out.append( ALPHABET[ ( thirtyTwo >> 18 ) & 0x3F ] );
            out.append( ALPHABET[ ( thirtyTwo >> 12 ) & 0x3F ] );
            out.append( ALPHABET[ ( thirtyTwo >> 6 ) & 0x3F ] );
            out.append( "=" );
        }
        else if( d == -1 )
        {
            int thirtyTwo = ( in[i] & 0xFF ) << 16;
            out.append( ALPHABET[ ( thirtyTwo >> 18 ) & 0x3F ] );
            out.append( ALPHABET[ ( thirtyTwo >> 12 ) & 0x3F ] );
            out.append( "==" );
        }
        return out;
    }
}
