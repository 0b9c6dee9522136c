package nl.raltavan.meekijken;

/**
 * Alle benamingen van de beelden, teksten, opmaak en mappen -- zoals
 * dit bestand werd samengesteld uit de map res/.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int achtergrond = 0x7f020000;
    public static int icoon_achtergrond = 0x7f020005;
    public static int merk = 0x7f020006;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_meekijken = 0x7f040007;
    public static int ic_stoppen = 0x7f040008;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int actief_titel = 0x7f090000;
    public static int actief_uitleg = 0x7f090001;
    public static int actief_uitleg_met_naam = 0x7f090002;
    public static int app_naam = 0x7f090004;
    public static int belofte_alleen_kijken = 0x7f090005;
    public static int belofte_gevoelig = 0x7f090006;
    public static int belofte_melding = 0x7f090007;
    public static int belofte_stoppen = 0x7f090008;
    public static int fout_code_lengte = 0x7f090015;
    public static int gestopt_titel = 0x7f090016;
    public static int gestopt_uitleg = 0x7f090017;
    public static int kanaal_naam = 0x7f09001a;
    public static int kanaal_uitleg = 0x7f09001b;
    public static int knop_hervatten = 0x7f09001c;
    public static int knop_koppelen = 0x7f09001d;
    public static int knop_opnieuw = 0x7f09001e;
    public static int knop_stoppen = 0x7f09001f;
    public static int knop_stoppen_lang = 0x7f090020;
    public static int knop_toestaan = 0x7f090021;
    public static int knop_weigeren = 0x7f090022;
    public static int label_code = 0x7f090023;
    public static int melding_actief = 0x7f09005d;
    public static int melding_geen_verbinding = 0x7f09005e;
    public static int melding_gestopt_desk = 0x7f09005f;
    public static int melding_gestopt_klant = 0x7f090060;
    public static int melding_geweigerd = 0x7f090061;
    public static int melding_hapert = 0x7f090062;
    public static int melding_onderbroken = 0x7f090063;
    public static int melding_opname_mislukt = 0x7f090064;
    public static int melding_titel = 0x7f090065;
    public static int melding_titel_onderbroken = 0x7f090066;
    public static int melding_verbinden = 0x7f090067;
    public static int onderbroken_titel = 0x7f09006a;
    public static int onderbroken_uitleg = 0x7f09006b;
    public static int relay_host = 0x7f09006e;
    public static int toestemming_medewerker = 0x7f090077;
    public static int toestemming_titel = 0x7f090078;
    public static int uitleg_code = 0x7f09007b;
    public static int versie = 0x7f09007c;
    private string() {}
  }

  public static final class style {
    public static int Theme_Meekijken = 0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int netwerkbeveiliging = 0x7f0c0000;
    private xml() {}
  }
}
