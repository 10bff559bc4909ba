/*
 * Checks the agent's transform hook with the five arguments of a class file transformer. A class
 * loaded for the first time comes back woven, so a null passed to Bean's setter fails. A redefined
 * class gets null, and a class with nothing to weave gets its own array back. An illegal
 * constraint use surfaces as IllegalClassFormatException.
 */
package jp.dorlalix.assertion.agent;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.construct;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.failure;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.load;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.instrument.IllegalClassFormatException;

import org.junit.Test;

import jp.dorlalix.assertion.weaver.fixture.Bean;
import jp.dorlalix.assertion.weaver.fixture.Illegal;

public class AgentTest {

    private final Agent agent = new Agent();

    @Test
    public void weavesAClassBeingLoadedAndLeavesOthersAlone() throws Throwable {
        // The third argument, the class being redefined, is null here, which marks a first load.
        final byte[] woven = agent.transform(null, "Bean", null, null, bytes(Bean.class));
        final Object bean = construct(load(Bean.class.getName(), woven));
        assertTrue(failure(IllegalArgumentException.class, bean, "setParameter", (Object) null).startsWith("null must not be used"));

        // With Bean.class as the class being redefined the agent answers null, which tells the JVM
        // to keep the bytes unchanged.
        assertNull(agent.transform(null, "Bean", Bean.class, null, bytes(Bean.class)));
        final byte[] plain = bytes(Illegal.class);
        // assertSame rather than an array comparison: the very array passed in must be handed
        // back.
        assertSame(plain, agent.transform(null, "Illegal", null, null, plain));
    }

    @Test
    public void refusesAClassThatUsesAConstraintIllegally() throws Exception {
        final String message = assertThrows(IllegalClassFormatException.class,
                () -> agent.transform(null, "NotNullInt", null, null, bytes(Illegal.NotNullInt.class))).getMessage();
        // The message doubles as the assertion's text, so a mismatch shows what the agent actually
        // said.
        assertTrue(message, message.startsWith("Illegal use of @NotNull for a method parameter at " + Illegal.NotNullInt.class.getName()));
    }
}
