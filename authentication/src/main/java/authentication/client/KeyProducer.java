package authentication.client;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Helper class to asyncronously generate key pair.
 *
 *
 */
public class KeyProducer {

    /**
     * Sets up the key pair generator on its own thread. The thread starts from the constructor, so
     * the owner's client and grade must already be set.
     */
    static class ProducerCreator extends Thread {

        private KeyProducer owner;

        ProducerCreator(KeyProducer owner) {
            super();

			this.owner = owner;

            start();
        }

        public void run() {
            // A grade of zero or less means no keys are wanted.
            if (owner.grade <= 0) {
                return;
            }

            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
                if (kpg == null) {
                    // Any failure sets grade to 0 and turns security off on the client, so
                    // requests go out unsigned.
                    owner.grade = 0;

                    owner.client.setSecure(false);
                    return;
                }

                kpg.initialize(owner.grade, getRNG());

                owner.generator = kpg;
            }
            catch (NoSuchAlgorithmException e) {
                owner.generator = null;

                owner.grade = 0;

                owner.client.setSecure(false);
            }
        }


        /**
         * Helper function to setup the random number generator to be used to generate a
         * key pair.  It is a new one, seeded with enough information to at least start
         * the process in a different state from other requests that may be in progress,
         * or that have just finished.
         */
        public SecureRandom getRNG() {
            SecureRandom rng = new SecureRandom();

            byte[] seed = new byte[6];

            /* get the current time */
            long timeInMillis = System.currentTimeMillis();
            // Shifting left then unsigned right by 56 isolates one byte: i=0 gives bits 0-7, i=1
            // bits 8-15. For 0x1234, seed[1]=0x34 and seed[0]=0x12.
            for (int i = 0; i < 2; i++) {
				/* this funny business guarantees that we only get the
				 * bottom 8 bits after all of the movement
				 */
				long more_than_8_bits = timeInMillis << (8 * (7-i));
				long just_8_bits = more_than_8_bits >>> 56;

				seed[1-i] = (byte) just_8_bits;
            }

            /* compute the used memory of the Virtual Machine */
            Runtime jvm = Runtime.getRuntime();
            long usedMem = jvm.totalMemory() - jvm.freeMemory();

            // Same byte extraction for used memory into seed[2] and seed[3].
            for (int i = 0; i < 2; i++) {
				/* this funny business guarantees that we only get the
				 * bottom 8 bits after all of the movement
				 */
				long more_than_8_bits = usedMem << (8 * (7-i));
				long just_8_bits = more_than_8_bits >>> 56;

				seed[3-i] = (byte) just_8_bits;
            }

            long freeMem = jvm.freeMemory();

            // Same byte extraction for free memory into seed[4] and seed[5].
            for (int i = 0; i < 2; i++) {
				/* this funny business guarantees that we only get the
				 * bottom 8 bits after all of the movement
				 */
				long more_than_8_bits = freeMem << (8 * (7-i));
				long just_8_bits = more_than_8_bits >>> 56;

				seed[5-i] = (byte) just_8_bits;
            }

            /* let the generator seed itself first, so the extra seed only adds to it */
            rng.nextBytes(new byte[1]);

            rng.setSeed(seed);

            return rng;
		}

    };

    AuthenticationClient client;
    private ProducerCreator creator;

    KeyPairGenerator generator;
    int grade;

    private boolean quiet = false;

    /**
     * All arg constructor.
     * @param _client The calling authClient.
     * @param _grade The size of the key pair.
     */
    KeyProducer( AuthenticationClient _client, int _grade ){
        super();

        client = _client;
        grade = _grade;

        // With no positive grade no thread is started, and getKeyPair returns null.
        if( grade > 0 ){
            creator = new ProducerCreator(this);
        }
    }

    /**
     * Blocks until generator setup finishes. If interrupted, it carries on and may find no
     * generator. Returns null and sets grade to 0 when none is available; otherwise each call
     * makes a new pair.
     */
    Object getKeyPair()
    {
        if( creator != null )
        {
            if( creator.isAlive() )
            {
                try
                {
                    creator.join(); /* wait until the generator is set up */
                }
                catch( InterruptedException e )
                {
                    /* nada */
                }

            }

            creator = null;
        }

        if( generator == null )
        {
            grade = 0;

            return null;
        }

        return generator.generateKeyPair();
    }

    public void setQuiet( boolean b )
    {
        quiet = b;
    }

}
