/*
 * Wraps LMS or HSS public-key parameters as a JCA PublicKey named "LMS", encoded as an X.509
 * SubjectPublicKeyInfo. Both constructors leave a bare LMS key wrapped as a one-level HSS key, so
 * equality, hashing and level counting see one form. The encoding drives both comparison and Java
 * serialization: the parameters field is transient, writeObject stores the X.509 bytes, and
 * readObject decodes them back through init.
 */
package org.bouncycastle.pqc.jcajce.provider.lms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.pqc.crypto.lms.HSSPublicKeyParameters;
import org.bouncycastle.pqc.crypto.lms.LMSKeyParameters;
import org.bouncycastle.pqc.crypto.lms.LMSPublicKeyParameters;
import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.pqc.jcajce.interfaces.LMSKey;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Encodable;

public class BCLMSPublicKey
    implements PublicKey, LMSKey
{
    private static final long serialVersionUID = -5617456225328969766L;

    private transient LMSKeyParameters keyParams;

    public BCLMSPublicKey(LMSKeyParameters keyParams)
    {
        if (keyParams instanceof HSSPublicKeyParameters)
        {
            this.keyParams = keyParams;
        }
        else
        {
            // An argument that is neither HSS nor LMS public parameters fails here with a
            // ClassCastException; a bare LMS key becomes an HSS key with L = 1.
            this.keyParams = new HSSPublicKeyParameters(1, (LMSPublicKeyParameters)keyParams);
        }
    }

    public BCLMSPublicKey(SubjectPublicKeyInfo keyInfo)
        throws IOException
    {
        init(keyInfo);
    }

    private void init(SubjectPublicKeyInfo keyInfo)
        throws IOException
    {
        this.keyParams = (LMSKeyParameters)PublicKeyFactory.createKey(keyInfo);
        // A one-level key decodes in bare LMS form; it is wrapped as the constructor does, so a
        // decoded or deserialized key equals the key it was encoded from.
        if (keyParams instanceof LMSPublicKeyParameters)
        {
            this.keyParams = new HSSPublicKeyParameters(1, (LMSPublicKeyParameters)keyParams);
        }
    }

    public final String getAlgorithm()
    {
        return "LMS";
    }

    public byte[] getEncoded()
    {
        try
        {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyParams);

            return info.getEncoded();
        }
        catch (IOException e)
        {
            // An encoding failure is reported as a null result rather than an exception.
            return null;
        }
    }

    public String getFormat()
    {
        return "X.509";
    }

    CipherParameters getKeyParams()
    {
        return keyParams;
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (o instanceof BCLMSPublicKey)
        {
            BCLMSPublicKey otherKey = (BCLMSPublicKey)o;

            try
            {
                // Keys are equal when their parameter encodings match byte for byte, so a key
                // built from LMS parameters equals one decoded from its own encoding.
                return Arrays.areEqual(keyParams.getEncoded(), otherKey.keyParams.getEncoded());
            }
            catch (IOException e)
            {
                return false;
            }
        }

        return false;
    }


    public int hashCode()
    {
        try
        {
            // Hashes the same encoding that equals compares, so equal keys get equal hash codes.
            return Arrays.hashCode(((Encodable)keyParams).getEncoded());
        }
        catch (IOException e)
        {
           return -1;
        }
    }

    @Override
    public int getLevels()
    {
        // A bare LMS key counts as one level; otherwise the level count is the HSS parameter L.
        if (keyParams instanceof LMSPublicKeyParameters)
        {
            return 1;
        }
        return ((HSSPublicKeyParameters)keyParams).getL();
    }

    private void readObject(
        ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        byte[] enc = (byte[])in.readObject();

       // Rebuilds the transient parameters from the encoding written by writeObject, so the
       // restored key encodes and compares like the one written.
       init(SubjectPublicKeyInfo.getInstance(enc));
    }

    private void writeObject(
        ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();

        out.writeObject(this.getEncoded());
    }

}
