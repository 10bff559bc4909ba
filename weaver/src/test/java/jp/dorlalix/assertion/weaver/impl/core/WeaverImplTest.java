/*
 * Checks the bytecode weaver end to end: each test reads a fixture's compiled class bytes, weaves
 * them, loads the result and drives it through the reflective helpers `call`, `construct` and
 * `failure`, which returns the message of the expected exception. The tests compare those messages
 * exactly or in part, so they pin down the wording of every injected check. Other tests expect
 * refusals: input needing no weaving, input that is not a class file, and misplaced or dropped
 * constraint annotations, whose detailed descriptions are inspected. JUnit 4 creates a new test
 * instance per method, so every test gets its own weaver and temporary folder.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.call;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.construct;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.failure;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.constraints.Woven;
import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.fixture.Bean;
import jp.dorlalix.assertion.weaver.fixture.Constructors;
import jp.dorlalix.assertion.weaver.fixture.Empties;
import jp.dorlalix.assertion.weaver.fixture.Illegal;
import jp.dorlalix.assertion.weaver.fixture.Numbers;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalParameterConstraintAnnotationOverridingExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalReturnValueConstraintAnnotationOverridingExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;

public class WeaverImplTest {

    /**
     * Expected message when `null` reaches `Bean.setParameter`. The no-debug-information test
     * reuses it with the quoted name and index replaced by a bare "0".
     */
    private static final String BEAN_SET_PARAMETER_NULL =
            "null must not be used as a parameter \"param\"(index=0) of " + Bean.class.getName()
                    + ".setParameter(java.lang.String).";

    /**
     * Gives each test a fresh directory that is deleted afterwards. Only the test that recompiles
     * `Bean.java` uses it.
     */
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Weaver weaver = new WeaverImpl(new String[0]);

    /**
     * Weaves the fixture's own compiled bytes and defines the result under the fixture's name. The
     * returned class is built from the woven bytes, so its methods carry the injected checks.
     */
    private Class<?> weaveAndLoad(final Class<?> fixture) throws Exception {
        return load(fixture.getName(), weaver.weave(bytes(fixture)));
    }

    @Test
    public void weavesTheChecksThatSampleBeanHoldsByHand() throws Throwable {
        // `getParameter` is called before any value is set, so the unset field makes the
        // return-value check fail. `greet` shows that ordinary calls still work, and the
        // class-level `@Woven` marks the woven output.
        final Class<?> bean = weaveAndLoad(Bean.class);
        final Object instance = construct(bean);
        assertEquals(Bean.class.getName() + ".getParameter() is not supposed to return null.",
                failure(IllegalStateException.class, instance, "getParameter"));
        assertEquals(BEAN_SET_PARAMETER_NULL, failure(IllegalArgumentException.class, instance, "setParameter", (Object) null));
        call(instance, "setParameter", "param");
        assertEquals("param", call(instance, "getParameter"));
        assertEquals("hello you", call(instance, "greet", "you"));
        assertNotNull(bean.getAnnotation(Woven.class));
    }

    @Test
    public void needsNoWeavingTwiceNorWithoutConstraintAndRefusesOtherBytes() throws Exception {
        // Feeding the weaver's own output back in is refused. The outer `Illegal` class needs no
        // weaving, and arbitrary text bytes are rejected before any weaving is tried.
        final byte[] woven = weaver.weave(bytes(Bean.class));
        assertThrows(NoWeavingNeededException.class, () -> weaver.weave(woven));
        assertThrows(NoWeavingNeededException.class, () -> weaver.weave(bytes(Illegal.class)));
        assertThrows(NotClassFileException.class, () -> weaver.weave("not a class file".getBytes()));
    }

    @Test
    public void checksMinAndMaxOnEveryNumberType() throws Throwable {
        final Class<?> numbers = weaveAndLoad(Numbers.class);
        call(numbers, "ints", 10, 10, new AtomicInteger(10));
        call(numbers, "longs", 5L, new AtomicLong(5), BigInteger.valueOf(5));
        // 2^63 = 9223372036854775808 is one past `Long.MAX_VALUE`. Narrowed to `long` it would
        // become `Long.MIN_VALUE` and fail the minimum of 5, but here it passes, while
        // `BigInteger.valueOf(4)` fails.
        call(numbers, "longs", 5L, new AtomicLong(5), BigInteger.ONE.shiftLeft(63));
        call(numbers, "decimals", 5.5, new BigDecimal("5.5"), 5.5f);
        call(numbers, "smalls", (byte) -3, (short) 3);
        // The message carries the parameter name, its index, the offending value in brackets, the
        // erased signature and the bound. For example, 9 against a minimum of 10 yields "is not
        // supposed to be less than 10."
        assertEquals("parameter \"primitive\"(index=0)[=9] of " + Numbers.class.getName()
                + ".ints(int,java.lang.Integer,java.util.concurrent.atomic.AtomicInteger) is not supposed to be less than 10.",
                failure(IllegalArgumentException.class, numbers, "ints", 9, 10, new AtomicInteger(10)));
        assertTrue(failure(IllegalArgumentException.class, numbers, "ints", 10, 11, new AtomicInteger(10)).contains("\"boxed\"(index=1)[=11]"));
        // A `null` boxed argument gets the null message rather than a range message.
        assertTrue(failure(IllegalArgumentException.class, numbers, "ints", 10, null, new AtomicInteger(10))
                .startsWith("null must not be used as a parameter \"boxed\"(index=1)"));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "ints", 10, 10, new AtomicInteger(9)));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "longs", 6L, new AtomicLong(5), BigInteger.valueOf(5)));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "longs", 5L, new AtomicLong(4), BigInteger.valueOf(5)));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "longs", 5L, new AtomicLong(5), BigInteger.valueOf(4)));
        // Decimal bounds are compared at full precision: 5.6 fails where 5.5 passes, for `double`,
        // `BigDecimal` and `float` alike.
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "decimals", 5.6, new BigDecimal("5.5"), 5.5f));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "decimals", 5.5, new BigDecimal("5.4"), 5.5f));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "decimals", 5.5, new BigDecimal("5.5"), 5.6f));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "smalls", (byte) -4, (short) 3));
        assertThrows(IllegalArgumentException.class, () -> call(numbers, "smalls", (byte) -3, (short) 4));
        assertEquals(0, call(numbers, "returnsInt", 0));
        // Return-value messages print the bound as a double ("0.0") while the value keeps its own
        // type's form ("-1").
        assertEquals("return value[=-1] is less than 0.0.", failure(IllegalStateException.class, numbers, "returnsInt", -1));
        assertEquals("return value[=1] is greater than 0.0.", failure(IllegalStateException.class, numbers, "returnsLong", 1L));
        // A `null` return from a boxed return type gets the null message instead of a range
        // message.
        assertEquals(Numbers.class.getName() + ".returnsLong(java.lang.Long) is not supposed to return null.",
                failure(IllegalStateException.class, numbers, "returnsLong", (Object) null));
    }

    @Test
    public void checksNotEmptyOnCharSequencesArraysAndCollections() throws Throwable {
        final Class<?> empties = weaveAndLoad(Empties.class);
        // `Empties.Text` is the fixture's own type. An empty `Text("")` fails exactly as an empty
        // string would.
        final Empties.Text text = new Empties.Text("a");
        call(empties, "all", text, new int[1], Collections.singletonList("a"));
        assertEquals("a parameter \"text\"(index=0) of " + Empties.class.getName()
                + ".all(" + Empties.Text.class.getName() + ",int[],java.util.List) must not be empty.",
                failure(IllegalArgumentException.class, empties, "all", new Empties.Text(""), new int[1], Collections.singletonList("a")));
        // A `null` argument produces the null message, not the empty-value message.
        assertTrue(failure(IllegalArgumentException.class, empties, "all", null, new int[1], Collections.singletonList("a"))
                .startsWith("null must not be used as a parameter \"text\"(index=0)"));
        // A zero-length array and an empty list each fail on their own while the other arguments
        // stay valid.
        assertThrows(IllegalArgumentException.class, () -> call(empties, "all", text, new int[0], Collections.singletonList("a")));
        assertThrows(IllegalArgumentException.class, () -> call(empties, "all", text, new int[1], Collections.emptyList()));
        assertEquals(Empties.class.getName() + ".returns(java.lang.String) is not supposed to return empty value.",
                failure(IllegalStateException.class, empties, "returns", ""));
        assertTrue(failure(IllegalStateException.class, empties, "returns", (Object) null).endsWith("is not supposed to return null."));
    }

    @Test
    public void checksConstructorParametersOfAnInnerClassByTheirSourcePositions() throws Throwable {
        // The top-level constructor rejects `null` for its single parameter.
        assertThrows(IllegalArgumentException.class, () -> construct(weaveAndLoad(Constructors.class), (Object) null));
        final Class<?> inner = weaveAndLoad(Constructors.Inner.class);
        final Constructors outer = new Constructors("outer");
        // The first reflective argument is the enclosing instance. Indexes in messages count only
        // source parameters, so "count", the third argument here, is reported as index 1.
        construct(inner, outer, "name", 1);
        final String message = assertThrows(IllegalArgumentException.class, () -> construct(inner, outer, "name", 0)).getMessage();
        assertTrue(message, message.startsWith("parameter \"count\"(index=1)[=0] of "));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> construct(inner, outer, null, 1)).getMessage()
                .startsWith("null must not be used as a parameter \"name\"(index=0)"));
        // `$1Local` is the binary name of the local class declared in `Constructors`. Its
        // constructor takes the enclosing instance, the source parameter and the captured value,
        // and the test assumes it is the only declared constructor.
        final Constructor<?> local =
                weaveAndLoad(Class.forName(Constructors.class.getName() + "$1Local")).getDeclaredConstructors()[0];
        local.setAccessible(true);
        // `null` in the captured-value position is accepted, so only the source parameter is
        // checked.
        local.newInstance(outer, "name", null);
        // `Constructor.newInstance` wraps the thrown exception, so the message is read from its
        // cause.
        assertTrue(assertThrows(InvocationTargetException.class, () -> local.newInstance(outer, null, "captured"))
                .getCause().getMessage().startsWith("null must not be used as a parameter \"name\"(index=0)"));
    }

    @Test
    public void namesTheParameterByIndexWithoutDebugInformation() throws Throwable {
        // Recompiles `Bean.java` with `-g:none`, leaving no local variable table from which
        // parameter names could be read. The source path is relative, so the test must run from
        // the weaver module's directory.
        final File out = temporaryFolder.newFolder();
        // The location of the code that holds `NotNull` is put on the compiler's classpath so the
        // fixture's annotations resolve.
        final String annotations = NotNull.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // `JavaCompiler.run` returns 0 only when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g:none", "-cp", annotations,
                "-d", out.getPath(), "src/test/java/jp/dorlalix/assertion/weaver/fixture/Bean.java"));
        final byte[] bytes = Files.readAllBytes(new File(out, "jp/dorlalix/assertion/weaver/fixture/Bean.class").toPath());
        final Object instance = construct(load(Bean.class.getName(), weaver.weave(bytes)));
        // Without a name, the parameter is identified by its index alone: "\"param\"(index=0)"
        // becomes "0".
        assertEquals(BEAN_SET_PARAMETER_NULL.replace("\"param\"(index=0)", "0"),
                failure(IllegalArgumentException.class, instance, "setParameter", (Object) null));
    }

    @Test
    public void reportsIllegalUsesOnTypesAndValuesWithTheirDetails() throws Exception {
        // Each fixture misuses one constraint: `@NotNull` on a primitive or `void`, `@NotEmpty` on
        // an `Integer`, and `@Min` on a `String`.
        assertIllegalUse(Illegal.NotNullInt.class, IllegalUseOfParameterConstraintAnnotationExceptionImpl.class,
                "Illegal use of @NotNull for a method parameter", "parameter name     : value [index = 0]", "parameter type     : int");
        assertIllegalUse(Illegal.NotNullVoid.class, IllegalUseOfReturnValueConstraintAnnotationExceptionImpl.class,
                "Illegal use of @NotNull for return value", "return type   : void");
        assertIllegalUse(Illegal.NotEmptyInteger.class, IllegalUseOfParameterConstraintAnnotationExceptionImpl.class,
                "Illegal use of @NotEmpty for a constructor parameter", "parameter type     : java.lang.Integer");
        assertIllegalUse(Illegal.MinString.class, IllegalUseOfParameterConstraintAnnotationExceptionImpl.class,
                "Illegal use of @Min", "parameter type     : java.lang.String");
        // `@Max(1000.0)` on a `byte` exceeds `Byte.MAX_VALUE` (127), and `@Min` with NaN on a
        // return value is rejected.
        assertIllegalUse(Illegal.MaxByte.class, IllegalUseOfParameterConstraintAnnotationExceptionImpl.class,
                "greater than Byte.MAX_VALUE[=127] : @Max(1000.0)");
        assertIllegalUse(Illegal.MinNaN.class, IllegalUseOfReturnValueConstraintAnnotationExceptionImpl.class,
                "NaN is not supported by @Min");
    }

    @Test
    public void reportsAnOverridingMethodThatDropsAConstraint() throws Exception {
        // `Illegal.Api.m(String)` declares constraints that these overriders omit, one on the
        // parameter and one on the return value. The description names the ancestor method.
        // `Keeps` retains them, so weaving it must not throw.
        assertIllegalUse(Illegal.DropsParameter.class, IllegalParameterConstraintAnnotationOverridingExceptionImpl.class,
                "must be annotated by @NotNull", "ancestor method", Illegal.Api.class.getName() + ".m(java.lang.String)");
        assertIllegalUse(Illegal.DropsReturnValue.class, IllegalReturnValueConstraintAnnotationOverridingExceptionImpl.class,
                "overriding method must be annotated by @NotNull", Illegal.Api.class.getName() + ".m(java.lang.String)");
        weaver.weave(bytes(Illegal.Keeps.class));
    }

    /**
     * Checks that weaving the fixture throws exactly the expected exception type. Every detailed
     * description must name the fixture class, an `Illegal.java` source position, the annotation
     * and the source file, plus any case-specific fragments.
     */
    private void assertIllegalUse(final Class<?> fixture, final Class<? extends IllegalUseOfConstraintAnnotationException> expected,
            final String... details) {
        final String description = assertThrows(expected, () -> weaver.weave(bytes(fixture))).getDetailedDescription();
        for (final String detail : Arrays.asList(fixture.getName(), "(Illegal.java:", "annotation", "source file")) {
            // The full description is the assertion message, so a failure shows the text that was
            // actually produced.
            assertTrue(description, description.contains(detail));
        }
        for (final String detail : details) {
            assertTrue(description, description.contains(detail));
        }
    }
}
