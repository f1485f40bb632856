import java.io.ByteArrayOutputStream
import java.sql.Timestamp

import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

object RellenoTest {
  // KCIM, ramo G: P1 versions 0 to 3, P2 and P3 versions 1 to 3; P9 is of ramo A.
  // gmm_elemento: P1 lacks versions 0 (nothing earlier) and 2; P2 has object 2 only in version 2;
  // P3 has coverage C2 of object 1 only in version 2. Own object rows have es_objeto = 'V',
  // coverage rows esmct = 'V'; id_objeto names the version a row comes from. P1 version 3 lacks C1,
  // which the filled version 2 has.
  lazy val spark: SparkSession = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    val spark = SparkSession.builder.master("local[1]").enableHiveSupport()
      .config("spark.sql.warehouse.dir", "target/spark-warehouse")
      .config("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=target/metastore_db;create=true")
      .config("spark.sql.shuffle.partitions", "2")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    spark.sparkContext.setLogLevel("ERROR")
    import spark.implicits._
    for (esquema <- Seq("origen", "destino")) {
      spark.sql(s"drop database if exists $esquema cascade")
      spark.sql(s"create database $esquema")
    }
    (Seq(("P1", 2020, 0, "G01"), ("P9", 2021, 1, "A01"), ("P9", 2022, 2, "A01")) ++
      (for (p <- Seq("P1", "P2", "P3"); v <- 1 to 3) yield (p, 2020 + v, v, "G01")))
      .toDF("cdnumpol", "inancaco", "ctvrspol", "cdprodte").write.saveAsTable("origen.kcim06t")
    def fila(poliza: String, version: Int, objeto: Int, cobertura: String) =
      (poliza, version, "G01", "GMM", objeto, s"$poliza-$version-$objeto", "A",
        if (cobertura == null) "V" else "F", cobertura, if (cobertura == null) "F" else "V",
        "md5-origen", "ORIGEN", new Timestamp(0L))
    Seq(fila("P1", 1, 1, null), fila("P1", 1, 1, "C1"), fila("P1", 3, 1, null),
      fila("P2", 1, 1, null), fila("P2", 2, 1, null), fila("P2", 2, 2, null), fila("P2", 2, 2, "C1"), fila("P2", 3, 1, null),
      fila("P3", 1, 1, "C1"), fila("P3", 2, 1, "C1"), fila("P3", 2, 1, "C2"), fila("P3", 3, 1, "C1"),
      fila("P9", 1, 1, "C1"))
      .toDF("num_poliza", "num_version", "cve_prod_tecnico", "cve_prod_comercial", "sec_objeto", "id_objeto",
        "ult_sit", "es_objeto", "cve_cobertura", "esmct", "idmd5", "sistorig", "fechaaud")
      .write.saveAsTable("destino.gmm_elemento")
    spark
  }
}

class RellenoTest {
  import RellenoTest.spark

  /** Runs a job as spark-submit does and returns its rows as (poliza, version, objeto, cobertura, id_objeto). */
  private def rellenar(job: Array[String] => Unit, tabla: String) = {
    spark // starts the shared session, which the job's getOrCreate then returns
    job(Array("origen", "kcim06t", "destino", "gmm_elemento", tabla, "G"))
    val filas = spark.table(s"destino.$tabla").collect()
    for (f <- filas) {
      assertEquals("INFO", f.getAs[String]("sistorig"))
      assertTrue(f.getAs[String]("idmd5").matches("[0-9a-f]{32}"))
    }
    filas.map(f => (f.getAs[String]("num_poliza"), f.getAs[Int]("num_version"), f.getAs[Int]("sec_objeto"),
      f.getAs[String]("cve_cobertura"), f.getAs[String]("id_objeto"))).toSet
  }

  @Test def polizasCopiaLaUltimaVersionAnteriorDelRamo(): Unit =
    assertEquals(Set(("P1", 2, 1, null, "P1-1-1"), ("P1", 2, 1, "C1", "P1-1-1")),
      rellenar(PolizasDC_Relleno.main, "relleno_polizas"))

  @Test def objetosEscribeSoloFilasDeObjeto(): Unit =
    assertEquals(Set(("P1", 2, 1, null, "P1-1-1"), ("P2", 3, 2, null, "P2-2-2")),
      rellenar(ObjetosDC_Relleno.main, "relleno_objetos"))

  @Test def coberturasEscribeSoloFilasDeCobertura(): Unit =
    assertEquals(Set(("P1", 2, 1, "C1", "P1-1-1"), ("P1", 3, 1, "C1", "P1-1-1"), ("P2", 3, 2, "C1", "P2-2-2"),
      ("P3", 3, 1, "C2", "P3-2-1")),
      rellenar(CoberturasDC_Relleno.main, "relleno_coberturas"))

  @Test def menosDeSeisArgumentosFallaYNoEscribeTabla(): Unit = {
    spark
    for (job <- Seq[Array[String] => Unit](PolizasDC_Relleno.main, ObjetosDC_Relleno.main, CoberturasDC_Relleno.main)) {
      val salida = new ByteArrayOutputStream()
      assertThrows(classOf[ArrayIndexOutOfBoundsException],
        () => Console.withOut(salida)(job(Array("origen", "kcim06t", "destino", "gmm_elemento", "sin_ramo"))))
      assertTrue(salida.toString.contains("Exception caught"))
      assertFalse(spark.catalog.tableExists("destino.sin_ramo"))
    }
  }
}
