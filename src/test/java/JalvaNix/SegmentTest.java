package JalvaNix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SegmentTest {

    private static final Delimiters X12 = new Delimiters('\0', '*', '^', ':', '&', '~');

    // NM1: entity code (IL/QC), entity type (1/2), last name 1-10, first name, optional middle name
    private static SegmentDefinition nm1() {
        return new SegmentDefinition("NM1", "NM1", null,
                new SimpleDefinition("NM101", false, 1, 2, 3, "IL", "QC"),
                new SimpleDefinition("NM102", false, 1, 1, 1, "1", "2"),
                new SimpleDefinition("NM103", false, 1, 1, 10),
                new SimpleDefinition("NM104", true, 1, 1, 10),
                new SimpleDefinition("NM105", true, 1, 1, 10));
    }

    // SV1: composite service id (qualifier HC, code, optional nested modifier pair), amount, unit, date, time
    private static SegmentDefinition sv1() {
        CompositeDefinition modifier = new CompositeDefinition("SV101-3", true,
                new SimpleDefinition("SV101-3-1", false, 1, 2, 2), new SimpleDefinition("SV101-3-2", true, 1, 2, 2));
        return new SegmentDefinition("SV1", "SV1", null,
                new CompositeDefinition("SV101", false,
                        new SimpleDefinition("SV101-1", false, 1, 2, 2, "HC"),
                        new SimpleDefinition("SV101-2", false, 1, 1, 48), modifier),
                new SimpleDefinition("SV102", false, 7, 1, 18),
                new SimpleDefinition("SV103", false, 4, 1, 3),
                new SimpleDefinition("SV104", true, 5, 6, 8),
                new SimpleDefinition("SV105", true, 6, 4, 8),
                new CompositeDefinition("SV106", true,
                        new SimpleDefinition("SV106-1", false, 1, 1, 2), new SimpleDefinition("SV106-2", false, 1, 1, 2)));
    }

    private static String text(Segment seg, boolean rebuild) {
        StringBuilder out = new StringBuilder();
        seg.appendTo(X12, 0, rebuild, out);
        return out.toString();
    }

    private static List<String> findings(Segment seg, boolean x12_323) {
        List<String> found = new ArrayList<String>();
        seg.validateChildren((code, msg, occ, name, level, ctx, err, ele, start, end) ->
                found.add(code + "/" + err + "@" + ele + " " + msg), x12_323);
        return found;
    }

    @Test
    public void editsElementsComponentsAndRepeats() {
        Segment seg = new Segment();
        seg.attachSchema(sv1());
        seg.setComponentValue(0, 0, "HC");
        seg.setComponentValue(0, 1, "99213");
        seg.setSubcomponentValue(0, 2, 1, "25");
        seg.setElementValue(1, "100");
        seg.setNumericElement(2, 1);
        assertEquals("SV1", seg.getName());
        assertEquals(3, seg.getElement(0).getComponentCount());
        assertEquals("25", seg.getElement(0).getComposite().getComponent(2).getComponent(1).getValue());
        assertEquals("1", seg.getElementValue(2));

        seg.getElement(2).selectRepeat(1);
        seg.setElementValue(2, "2");
        assertEquals(2, seg.getElement(2).getRepeatCount());
        assertEquals("2", seg.getElementValue(2));

        Segment free = new Segment();
        free.setName("REF");
        free.addElement(new EdiElement());
        free.getElement(0).setValue("EA");
        free.addElement(new EdiElement());
        EdiComponent first = new EdiComponent();
        first.setValue("A");
        free.addComponent(first, true);
        free.addComponent(new EdiComponent(), false);
        EdiComponent sub = new EdiComponent();
        sub.setValue("B");
        free.addSubcomponent(sub);
        assertEquals("REF02", free.getElement(1).getName());
        assertEquals("B", free.getElement(1).getComposite().getComponent(1).getComponent(0).getValue());
    }

    @Test
    public void editErrors() {
        Segment seg = new Segment();
        seg.attachSchema(sv1());
        try {
            seg.setElementValue(0, "HC:99213");
            fail();
        } catch (CmsException e) {
            assertEquals("Element SV101 is a composite: set its components instead.", e.getMessage());
        }
        seg.setElementValue(0, "");
        try {
            seg.setComponentValue(1, 0, "X");
            fail();
        } catch (CmsException e) {
            assertEquals("Element SV102 is not a composite.", e.getMessage());
        }
        try {
            seg.getElementValue(5);
            fail();
        } catch (CmsException e) {
            assertEquals("Element SV106 does not exist.", e.getMessage());
        }
        // a required empty component is not added to a null element
        Segment free = new Segment();
        free.addElement(new EdiElement());
        free.addComponent(new EdiComponent(), true);
        assertEquals(0, free.getElement(0).getComponentCount());
    }

    @Test
    public void writesWithDelimiters() {
        Segment seg = new Segment();
        seg.attachSchema(nm1());
        seg.setElementValue(0, "IL");
        seg.setNumericElement(1, 1);
        seg.setElementValue(2, "DOE");
        seg.setElementValue(3, "JOHN");
        seg.setElementValue(6, "");
        assertEquals("NM1*IL*1*DOE*JOHN~", text(seg, false));
        assertEquals("NM1*IL*1*DOE*JOHN***~", text(seg, true));

        StringBuilder lead = new StringBuilder();
        seg.appendTo(new Delimiters('+', '*', '^', ':', '&', '\0'), 2, false, lead);
        assertEquals("NM1+DOE*JOHN", lead.toString());

        Segment sv = new Segment();
        sv.attachSchema(sv1());
        sv.setComponentValue(0, 0, "HC");
        sv.setComponentValue(0, 1, "99213");
        sv.setSubcomponentValue(0, 2, 0, "25");
        sv.setSubcomponentValue(0, 2, 1, "");
        sv.setComponentValue(0, 3, "");
        sv.setElementValue(1, "100");
        sv.getElement(1).selectRepeat(2);
        sv.setElementValue(1, "300");
        sv.getElement(1).selectRepeat(3);
        assertEquals("SV1*HC:99213:25*100^^300~", text(sv, false));
        assertEquals("SV1*HC:99213:25&:*100^^300^~", text(sv, true));

        sv.rebuildLastElement(X12);
        assertEquals("", sv.getElement(1).getValue());
        sv.getElement(1).selectRepeat(2);
        assertEquals("300", sv.getElement(1).getValue());
    }

    @Test
    public void validatesElements() {
        Segment seg = new Segment();
        seg.attachSchema(nm1());
        seg.setElementValue(0, "XX");
        seg.setElementValue(2, "DOEDOEDOEDOE");
        seg.setElementValue(3, "");
        assertEquals(List.of(
                "12/7@1 Value for field NM101 has value (XX) not included in enumeration.",
                "10/1@2 Data Element NM102 is required, but it's missing.",
                "11/5@3 Value for field NM103 has length (12) outside of range [1,10].",
                "14/6@4 Segment has trailing delimiter."), findings(seg, false));
        assertEquals(3, findings(seg, true).size());

        Segment shortSeg = new Segment();
        shortSeg.attachSchema(nm1());
        shortSeg.setElementValue(0, "IL");
        shortSeg.setElementValue(1, "");
        assertEquals(List.of(
                "11/4@2 Value for field NM102 has length (0) outside of range [1,1].",
                "12/7@2 Value for field NM102 has value () not included in enumeration.",
                "14/6@2 Segment has trailing delimiter.",
                "10/1@3 Data Element NM103 is required, but it's missing."), findings(shortSeg, false));

        seg.setElementValue(0, "IL");
        seg.setElementValue(1, "1");
        seg.setElementValue(2, "DOE");
        seg.setElementValue(3, "J");
        seg.setElementValue(4, "Q");
        seg.setElementValue(5, "X");
        List<String> extra = findings(seg, false);
        assertEquals(1, extra.size());
        assertTrue(extra.get(0).startsWith("14/13@6 "));

        // every used repeat is checked, and the selected one stays selected
        seg.getElement(3).selectRepeat(1);
        seg.setElementValue(3, "JOHNJOHNJOHN");
        seg.getElement(3).selectRepeat(0);
        assertTrue(findings(seg, false).get(0).startsWith("11/5@4 "));
        assertEquals("J", seg.getElementValue(3));

        List<String> against = new ArrayList<String>();
        SegmentDefinition other = new SegmentDefinition("NM1", "NM1", null,
                new SimpleDefinition("N1", false, 1, 3, 3), new SimpleDefinition("N2", true, 1, 1, 1));
        seg.validateAgainst(other, (code, msg, occ, name, level, ctx, err, ele, start, end) -> against.add(code + "/" + err + "@" + ele));
        assertEquals(List.of("11/4@1", "14/13@3", "14/13@4", "14/13@5", "14/13@6"), against);
    }

    // An absent optional element is not checked against its code list.
    @Test
    public void absentOptionalCodeListElement() {
        Segment seg = new Segment();
        seg.attachSchema(new SegmentDefinition("NM1", "NM1", null, new SimpleDefinition("NM101", false, 1, 2, 3),
                new SimpleDefinition("NM102", true, 1, 2, 2, "MI", "XX"), new SimpleDefinition("NM103", true, 1, 1, 80)));
        seg.setElementValue(0, "IL");
        seg.setElementValue(2, "12345");
        assertEquals(List.of(), findings(seg, false));
    }

    @Test
    public void validatesCompositesAndStrictTypes() {
        Segment seg = new Segment();
        seg.attachSchema(sv1());
        seg.setComponentValue(0, 0, "HC");
        seg.setSubcomponentValue(0, 2, 0, "TOOLONG");
        seg.setComponentValue(0, 3, "Z");
        seg.setElementValue(1, "12.5");
        seg.setElementValue(2, "1.5");
        seg.setElementValue(3, "20241340");
        seg.setElementValue(4, "2460");
        seg.setComponentValue(5, 0, "");
        assertEquals(List.of(
                "10/1@1 Data Element SV101-2 is required, but it's missing.",
                "11/5@1 Value for field SV101-3-1 has length (7) outside of range [2,2].",
                "0/13@1 Component at 3 is not required, but is present.",
                "14/6@6 Segment has trailing delimiter."), findings(seg, false));

        seg.setStrict(true);
        assertEquals(List.of(
                "10/1@1 Data Element SV101-2 is required, but it's missing.",
                "11/5@1 Value for field SV101-3-1 has length (7) outside of range [2,2].",
                "0/13@1 Component at 3 is not required, but is present.",
                "12/10@3 Value for field SV103 is an invalid  decimal numeric.",
                "12/8@4 Value for field SV104 is an invalid date.",
                "12/9@5 Value for field SV105 is an invalid time.",
                "14/6@6 Segment has trailing delimiter."), findings(seg, false));

        Segment missing = new Segment();
        missing.attachSchema(sv1());
        missing.setElementValue(0, "");
        missing.setElementValue(1, "-7");
        missing.setElementValue(2, "x");
        missing.setStrict(true);
        assertEquals(List.of(
                "13/1@1 Component SV101-1 is required, but it's missing.",
                "12/10@3 Value for field SV103 is an invalid  decimal numeric."), findings(missing, false));
    }

    @Test
    public void validatesMaxUseAndRepetitions() {
        SegmentDefinition def = nm1();
        def.setMaxUse(1);
        def.getElementDefinition(3).setRepeatCount(2);
        Segment seg = new Segment(40, 60);
        seg.attachSchema(def);
        seg.setOccurrence(2);
        seg.setElementValue(3, "");
        // NM103 allows 1 repetition and gets 2, NM104 allows 2 and gets 2
        for (int rpt = 0; rpt < 2; rpt++) {
            seg.getElement(2).selectRepeat(rpt);
            seg.setElementValue(2, "DOE");
            seg.getElement(3).selectRepeat(rpt);
            seg.setElementValue(3, "JOHN");
        }
        List<String> found = new ArrayList<String>();
        seg.validateSegment((code, msg, occ, name, level, ctx, err, ele, start, end) ->
                found.add(code + "/" + ctx + "/" + err + "@" + ele + " " + occ + name + level + " " + start + "-" + end + " " + msg));
        assertEquals(List.of(
                "15/5/@0 2NM1000 40-60 Segment NM1 exceeds its maximum use of 1.",
                "14/8/12@3 2NM1000 0-0 Data Element NM103 has 2 repetitions, more than the 1 allowed."), found);

        found.clear();
        seg.setOccurrence(1);
        seg.validateSegment((code, msg, occ, name, level, ctx, err, ele, start, end) -> found.add(code + "@" + ele));
        assertEquals(List.of("14@3"), found);
    }
}
