/*
 * Tests the server's key store with 512-bit DSA pairs: keys are put under a session id within a
 * user's client session, and get returns a Signature ready to verify with the stored key. verifies
 * checks that Signature by signing three fixed bytes with a chosen pair. The tests cover
 * replacing, removing and deleting keys, cleaning idle ones and handing out client session ids.
 */
package authentication.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class RepositoryTest
{
    static KeyPair pair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(512);
        return generator.generateKeyPair();
    }

    static boolean verifies(Signature verifier, KeyPair signer) throws Exception
    {
        Signature s = Signature.getInstance("SHA/DSA");
        s.initSign(signer.getPrivate());
        s.update(new byte[] { 1, 2, 3 });
        // The verifier sees the same three bytes, so verify is true only if the stored key is
        // signer's public half.
        verifier.update(new byte[] { 1, 2, 3 });
        return verifier.verify(s.sign());
    }

    @Test
    void putReplacesTheKeyOfTheSameSession() throws Exception
    {
        Repository repository = new Repository("store-user", 1);
        KeyPair first = pair(), second = pair();
        repository.put(1, first.getPublic());
        repository.put(1, second.getPublic());
        assertTrue(verifies(repository.get(1), second));
        assertFalse(verifies(repository.get(1), first));
    }

    @Test
    void removeDropsOneKeyAndDeleteTheWholeClientSession() throws Exception
    {
        // Client sessions 7 and 8 of one user: delete on 7 must leave 8's key.
        Repository client7 = new Repository("store-user", 7), client8 = new Repository("store-user", 8);
        KeyPair pair = pair();
        client7.put(1, pair.getPublic());
        client7.put(2, pair.getPublic());
        client8.put(1, pair.getPublic());

        assertTrue(client7.remove(1));
        assertNull(client7.get(1));
        assertNotNull(client7.get(2));

        client7.delete();
        assertNull(client7.get(2));
        assertNotNull(client8.get(1));
    }

    @Test
    void cleanDropsTheKeysNotUsedForLonger() throws Exception
    {
        Repository repository = new Repository("store-user", 9);
        KeyPair pair = pair();
        repository.put(1, pair.getPublic());
        repository.put(2, pair.getPublic());
        Thread.sleep(300);
        // Both keys are now 300 ms old; using key 2 makes it fresh, so a 200 ms limit drops only
        // key 1.
        repository.get(2);
        repository.clean(200);
        assertNull(repository.get(1));
        assertNotNull(repository.get(2));
    }

    @Test
    void clientSessionIdsAreFreshAndPositive()
    {
        Repository repository = new Repository();
        int first = repository.getClientSessionID("store-user");
        int second = repository.getClientSessionID("store-user");
        // Two calls for one user must give distinct positive ids.
        assertTrue(first > 0 && second > 0);
        assertNotEquals(first, second);
    }
}
