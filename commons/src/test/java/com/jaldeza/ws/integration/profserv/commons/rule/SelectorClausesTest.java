/*
 * Runs the project and TM selector clauses as the rules engine does: parameter values are built
 * from the clause's descriptors, put in a map under each descriptor's name, and passed to select
 * inside an administrator context. Each test starts from a fresh store and compares the returned
 * set with the store's own objects.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSSelectorParameterDescriptor;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSListClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestHost;

import java.util.*;

import static org.junit.Assert.*;

/** The selector clauses, run as the rules engine runs them (J26, J27). */
public class SelectorClausesTest {
    /**
     * The fresh store, kept so the expected objects can be taken from it after the clause has run.
     */
    private Store store;

    @Before
    public void setUp() { store = TestHost.fresh(); }

    @Test
    public void j26_projectSelectorSelectsActiveProjectsOfChosenTypes() {
        // Project 102 is cancelled, so the selection must leave it out and return only project
        // 101.
        Store.byId(store.projects, 102).setProjectStatus(WSProjectStatus.CANCELLED);
        Set<?> selected = TestHost.asAdmin(ctx -> {
            ProjectSelectorClause clause = new ProjectSelectorClause();
            WSClauseParameterDescriptor d = clause.getParameters()[0];
            List<WSClauseParameterValue> chosen = new ArrayList<>();
            // Picks the choice shown as Translation; the default list value is then filled with
            // it, because select reads the list stored under the descriptor's name.
            for (WSClauseParameterValue v : ((WSSelectorParameterDescriptor) d).getSelectionValues(ctx))
                if ("Translation".equals(v.getDisplayName(ctx))) chosen.add(v);
            WSListClauseParameterValue value = (WSListClauseParameterValue) d.getDefaultValue();
            value.setValues(chosen.toArray(new WSClauseParameterValue[0]));
            Map<String, Object> params = new HashMap<>();
            params.put(d.getName(), value);
            try {
                // select throws checked exceptions, which the lambda cannot pass on, so they are
                // wrapped.
                return clause.select(ctx, null, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(Collections.singleton(Store.byId(store.projects, 101)), selected);
    }

    @Test
    public void j27_tmSelectorSelectsAllTms() {
        Set<?> selected = TestHost.asAdmin(ctx -> {
            TMSelectorClause clause = new TMSelectorClause();
            // The TM selector takes no parameters, so an empty map is enough.
            assertEquals(0, clause.getParameters().length);
            try {
                return clause.select(ctx, null, new HashMap<>());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Every TM of the store is expected, compared as a set so the order does not matter.
        assertEquals(new HashSet<>(store.tms), selected);
    }
}
