// Stand-in for the data lake's tables: writes a small origen.kcim06t and destino.gmm_elemento into
// the Hive metastore of the working folder. Run it with
//   stubs/spark-submit --class org.apache.spark.repl.Main spark-shell -Xnojline -I stubs/tablas_ejemplo.scala
// KCIM: policies P1 (versions 1 to 3), P2 and P3 (versions 1 and 2) are of ramo G; P9 is of ramo A.
// gmm_elemento: P1 lacks version 2, P2 lacks object 2 in version 2, P3 lacks coverage C2 of
// object 1 in version 2. An object's own row has es_objeto = 'V', a coverage row esmct = 'V'.
import java.sql.Timestamp

def fila(poliza: String, version: Int, objeto: Int, cobertura: Option[String]) =
  (poliza, version, "G01", "GMM", objeto, s"$poliza-$version-$objeto", "A",
    if (cobertura.isEmpty) "V" else "F", cobertura, if (cobertura.isEmpty) "F" else "V",
    "md5-origen", "ORIGEN", Timestamp.valueOf("2024-01-01 00:00:00"))

spark.sql("create database if not exists origen")
spark.sql("create database if not exists destino")

Seq(("P1", 2023, 1, "G01"), ("P1", 2024, 2, "G01"), ("P1", 2025, 3, "G01"),
  ("P2", 2024, 1, "G01"), ("P2", 2025, 2, "G01"), ("P3", 2024, 1, "G01"), ("P3", 2025, 2, "G01"),
  ("P9", 2024, 1, "A01"), ("P9", 2025, 2, "A01"))
  .toDF("cdnumpol", "inancaco", "ctvrspol", "cdprodte")
  .write.mode("overwrite").saveAsTable("origen.kcim06t")

Seq(fila("P1", 1, 1, None), fila("P1", 1, 1, Some("C1")), fila("P1", 3, 1, None), fila("P1", 3, 1, Some("C1")),
  fila("P2", 1, 1, None), fila("P2", 1, 2, None), fila("P2", 1, 2, Some("C1")), fila("P2", 2, 1, None),
  fila("P3", 1, 1, Some("C1")), fila("P3", 1, 1, Some("C2")), fila("P3", 2, 1, Some("C1")),
  fila("P9", 1, 1, Some("C1")))
  .toDF("num_poliza", "num_version", "cve_prod_tecnico", "cve_prod_comercial", "sec_objeto", "id_objeto",
    "ult_sit", "es_objeto", "cve_cobertura", "esmct", "idmd5", "sistorig", "fechaaud")
  .write.mode("overwrite").saveAsTable("destino.gmm_elemento")

spark.table("destino.gmm_elemento").orderBy("num_poliza", "num_version", "sec_objeto").show(false)
System.exit(0)
