/*
 * Produces the lowercase hexadecimal SHA-1 digest of a string, computed over its ISO-8859-1 bytes.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{

    public static String sha1Hex( String source )
        throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance( "SHA-1" );
        // Characters outside ISO-8859-1 are replaced by '?' during encoding, so such strings are
        // hashed in their replaced form.
        byte[] bytes = source.getBytes( "iso-8859-1" );
        md.update( bytes, 0, bytes.length );
        return toHex( md.digest() );
    }

    private static String toHex( byte bytes[] )
    {
        StringBuilder buff = new StringBuilder();
        int i, j;
        for( byte b : bytes )
        {
            // Each byte gives two digits, high nibble first, and the mask after the shift strips
            // sign extension, so byte 0xA3 gives "a3". The 20-byte digest yields 40 characters.
            j = ( b >>> 4 ) & 0x0f;
            for( i = 0; i < 2; i++ )
            {
                if( j >= 0 && j <= 9 )
                {
                    // output the decimal digit
                    buff.append( ( char ) ( j + '0' ) );
                }
                else
                {
                    // output the letter
                    buff.append( ( char ) ( ( j - 10 ) + 'a' ) );
                }
                j = b & 0x0f;
            }
        }
        return buff.toString();
    }

}
