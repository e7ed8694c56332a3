/*
 * Checks the rule wizard helpers against the test host: text lookup and joining, the descriptors
 * that offer the host's attributes, human steps, project types, TMs and time units, and the
 * parameter values that store ids but show names. Tests that need host data run their assertions
 * inside an administrator context through the admin helper. The display helper turns choices into
 * display names, so each expected array lists the names in the order the descriptor returns its
 * choices.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.ws.WSRuntimeException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptorType;
import com.peltetec.wssdk.component.rule.WSSelectorParameterDescriptor;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValueFactory;
import com.peltetec.wssdk.component.rule.parameter.WSListClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectType;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.util.Arrays;
import java.util.function.Consumer;

import static org.junit.Assert.*;

/** J67-J69: rule wizard helpers, parameter descriptors and id-backed parameter values. */
public class RuleWizardTest {

    @Before
    public void load() {
        // Resets the test host before each test, so every test starts from the same host data
        // whatever earlier tests did.
        TestHost.fresh();
    }

    /**
     * Maps each parameter value to its display name, keeping the order, so choices can be compared
     * as plain string arrays.
     */
    private static String[] display(WSContext ctx, WSClauseParameterValue[] values) {
        return Arrays.stream(values).map(v -> v.getDisplayName(ctx)).toArray(String[]::new);
    }

    /**
     * TestHost.asAdmin takes a body that returns a value; this wrapper returns null, so tests made
     * only of assertions can pass a plain Consumer.
     */
    private static void admin(Consumer<WSContext> test) {
        TestHost.asAdmin(ctx -> {
            test.accept(ctx);
            return null;
        });
    }

    @Test
    public void j67_stringsJoinAndTimeUnits() {
        // Without a context the lookup gives back the key itself.
        assertEquals("andLowercase", RuleUtils.getString(null, "andLowercase"));
        assertEquals("a, b, c", RuleUtils.join(Arrays.asList("a", "b", "c").iterator()));
        assertEquals("x-y", RuleUtils.join(new Object[]{"x", "y"}, "-"));
        assertEquals("", RuleUtils.join(new Object[0], "-"));
        admin(ctx -> {
            // With a context the same key resolves to its text, here the word and.
            assertEquals("and", RuleUtils.getString(ctx, "andLowercase"));
            // The string Unknown {0} has no entry, so it is formatted as given and {0} becomes 7.
            assertEquals("Unknown 7", RuleUtils.getFormattedString(ctx, "Unknown {0}", new Object[]{7}));
            // An error message comes back wrapped in a span of class page_error.
            assertEquals("<span class=\"page_error\">(illegal parameter)</span>",
                    RuleUtils.getError(ctx, "rules_wizard.illegal_parameter", null));
            // The time unit choice is a single selector, and its display names are the keys of the
            // time factor map.
            WSClauseParameterDescriptor unit = RuleUtils.getTimeUnitParameterDescriptor();
            assertSame(WSClauseParameterDescriptorType.SELECTOR, unit.getType());
            String[] units = display(ctx, ((WSSelectorParameterDescriptor) unit).getSelectionValues(ctx));
            assertArrayEquals(new String[]{"day(s)", "hour(s)", "minute(s)"}, units);
            // Each unit maps to its length in milliseconds: a day is 24 x 3600 x 1000 = 86400000,
            // an hour 3600 x 1000 = 3600000, a minute 60 x 1000 = 60000.
            assertEquals(Arrays.asList(86400000, 3600000, 60000), Arrays.stream(units).map(TimeUnitConstants.getTimeFactorMap()::get).collect(java.util.stream.Collectors.toList()));
        });
    }

    @Test
    public void j68_descriptorsOfferHostChoicesAndDefaults() {
        admin(ctx -> {
            // The last argument picks the object type whose attributes are offered; for projects
            // the first is projectOwner, the default value holds no attribute, and the
            // instructions fill {0} with the description, giving Choose Attribute.
            AttributeParameterDescriptor attr = new AttributeParameterDescriptor("attr", "Attribute", "Choose {0}", true, WSProject.class);
            assertEquals("projectOwner", display(ctx, attr.getSelectionValues(ctx))[0]);
            assertNull(attr.getDefaultValue().getValueObject());
            assertEquals("Choose Attribute", attr.getInstructions(ctx));
            // Human steps are listed by name, in the order the host returns them.
            assertArrayEquals(new String[]{"Translate", "Review", "Set Pre-Translation Attributes"},
                    display(ctx, new HumanWorkflowStepParameterDescriptor("step", "Step", "i", false).getSelectionValues(ctx)));
            // Several steps may be chosen, and the default is an empty list of values rather than
            // null.
            MultiSelectHumanStepParameterDescriptor steps = new MultiSelectHumanStepParameterDescriptor("steps", "Steps", "i", true);
            assertSame(WSClauseParameterDescriptorType.MULTI_SELECTOR, steps.getType());
            assertEquals(0, ((WSListClauseParameterValue) steps.getDefaultValue()).getValues().length);
            // Project types are offered as a multi-selector listing both host types.
            ProjectTypeParameterDescriptor types = new ProjectTypeParameterDescriptor("projectTypes", "Project Types", "i", false);
            assertSame(WSClauseParameterDescriptorType.MULTI_SELECTOR, types.getType());
            assertArrayEquals(new String[]{"Translation", "Pre-Translation Control"}, display(ctx, types.getSelectionValues(ctx)));
            // Only one TM may be chosen; the default value names no TM, so resolving it gives
            // null.
            TmParameterDescriptor tms = new TmParameterDescriptor("tm", "TM", "i");
            assertSame(WSClauseParameterDescriptorType.SELECTOR, tms.getType());
            assertArrayEquals(new String[]{"Main TM"}, display(ctx, tms.getSelectionValues(ctx)));
            assertNull(((TmParameterValueImp) tms.getDefaultValue()).getTm(ctx));
        });
    }

    @Test
    public void mend4_singleChoiceDescriptorsAreOptionalSelectors() {
        WSClauseParameterDescriptor attr = new AttributeParameterDescriptor("n", "d", "i", true, WSProject.class);
        WSClauseParameterDescriptor step = new HumanWorkflowStepParameterDescriptor("n", "d", "i", true);
        // Both single-choice descriptors are selectors, and the boolean constructor argument
        // decides isOptional, as the false case below shows.
        for (WSClauseParameterDescriptor d : new WSClauseParameterDescriptor[]{attr, step}) {
            assertSame(WSClauseParameterDescriptorType.SELECTOR, d.getType());
            assertTrue(d.isOptional());
        }
        assertFalse(new HumanWorkflowStepParameterDescriptor("n", "d", "i", false).isOptional());
    }

    @Test
    public void j69_valuesKeepIdsAndShowNames() {
        admin(ctx -> {
            // In the host, project type 1 is Translation and 2 is Pre-Translation Control.
            WSProjectType translation = ctx.getWorkflowManager().getProjectType(1);
            WSProjectType control = ctx.getWorkflowManager().getProjectType(2);
            // The value keeps only the id 2 and looks the type up again through the context
            // whenever it is asked for it or its name.
            ProjectTypeParameterValueImpl one = new ProjectTypeParameterValueImpl(control);
            assertEquals(Integer.valueOf(2), one.getValue());
            assertSame(control, one.getProjectType(ctx));
            assertEquals("Pre-Translation Control", one.getName(ctx));
            // Setting by display name finds the type with that name, so the stored id becomes 1.
            one.setValue(ctx, "Translation");
            assertEquals("Translation", one.getDisplayName(ctx));
            // Equality and hash code go by the stored id, so the value equals a plain integer
            // value of 1 and hashes like Integer 1.
            assertTrue(one.equals(new WSIntegerClauseParameterValueImp(1)) && one.hashCode() == Integer.valueOf(1).hashCode());
            TmParameterValueImp tm = new TmParameterValueImp();
            tm.setValue(ctx, "Main TM");
            assertEquals("Main TM", tm.getName(ctx));

            // The list stores the ids 1 and 2; its display name joins the type names with and,
            // while toString joins the ids with a comma and a space.
            MultiSelectProjectTypeClauseParameterValueImp list = new MultiSelectProjectTypeClauseParameterValueImp(new WSProjectType[]{translation, control});
            assertArrayEquals(new Integer[]{1, 2}, list.getIntegerValues());
            assertArrayEquals(new WSProjectType[]{translation, control}, list.getProjectTypes(ctx));
            assertEquals("Translation and Pre-Translation Control", list.getDisplayName(ctx));
            assertEquals("1, 2", list.toString());
            // Setting ids rebuilds the entries as project type values.
            list.setIntegerValues(new Integer[]{2});
            assertTrue(list.getValues()[0] instanceof ProjectTypeParameterValue);
            assertArrayEquals(new WSProjectType[]{control}, list.getProjectTypes(ctx));
            // An id with no project type is accepted here and only fails when the types are
            // resolved.
            list.setIntegerValues(new Integer[]{99});
            // Two different exception classes are expected: the sdk WSRuntimeException for the
            // unknown id, and the imported com.peltetec.ws one when a string value is offered to a
            // list of project types.
            assertThrows(com.peltetec.wssdk.WSRuntimeException.class, () -> list.getProjectTypes(ctx));
            assertThrows(WSRuntimeException.class, () -> list.setValues(new WSClauseParameterValue[]{WSClauseParameterValueFactory.createStringClauseParameterValue("1")}));
        });
    }
}
