package authentication.client;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Wraps a key pair together with the signature instance initialized with
 * its private key, used to sign requests.
 */
public class SignatureWrap{
    private Signature signature = null;
    private KeyPair pair = null;

    /**
	 * Constructor
	 */
    SignatureWrap(Object pm) throws IllegalArgumentException{
        if(pm == null){
            throw new IllegalArgumentException("Null KeyPair !");
        }
        KeyPair pm2 = null;
        try {
                pm2 = (KeyPair) pm;
        }
        catch (ClassCastException e) {
                // Every failure becomes IllegalArgumentException, the single type setKeyPair
                // catches.
                throw new IllegalArgumentException(e.toString());
        }

        Signature sig = null;
        try{
            // The pair is stored only after the signer is initialised with its private key, so a
            // failed constructor leaves no half-built instance.
            sig = Signature.getInstance("SHA/DSA");
            sig.initSign(pm2.getPrivate());
        }catch(NoSuchAlgorithmException x){
                throw new IllegalArgumentException(x.toString());
        }catch(InvalidKeyException y){
                throw new IllegalArgumentException(y.toString());
        }
        pair = pm2;
        signature = sig;

    }

        /**
         * This accesses the public key
         */
        public final Object getPublic(){
        return (pair == null) ? null : pair.getPublic();
    }

        /**
         * This method will get the entire KeyPair that built the signature.
         * This is of course NOT the same as the public keys this instance returns.
         *
         * @return the KeyPair.
         */
        public final Object getKeyPair(){
                return pair;
        }

        /**
         * update() adds the given bytes to the data to be signed; null is
         * ignored.
         */
    public void update(byte[] string){
        if(string != null && signature != null){
                try{
                        signature.update(string);
                }catch(SignatureException e){
                }
        }
        }

        /**
         * sign() signs the collected data and returns the signature, or
         * null if signing fails.
         */
    public byte[] sign(){
        byte[] sig;
        sig = null;

        if(signature == null){
                return sig;
        }

        try{
                sig = signature.sign();
        } catch(SignatureException e){
        }

        return sig;
        }
};
