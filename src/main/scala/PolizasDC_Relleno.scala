/*
 * Fills in policy versions that appear in a source table but have no row in a base table, using
 * each policy's nearest earlier recorded version as a template. Source versions are left-joined to
 * the base table, and a window carries the last matched version forward within each policy.
 * Template rows are relabelled with the missing version, re-hashed and stamped, cast to the base
 * schema, and written over the destination table.
 */
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object PolizasDC_Relleno {
  def main(args: Array[String]): Unit = {

    println("Relleno de taller de producto para polizas.")

    println(args.length)

    for (arg <- args) {
      println(arg)
    }

    try{
      val spark = SparkSession
        .builder
        .appName("GMM_DLK_TallerProducto_Relleno_Polizas")
        .enableHiveSupport()
        .getOrCreate()

      // Fewer than six arguments throw here; the catch below prints it and throws it again.
      val esquemaOrigen = args(0)
      val tablaOrigen = args(1)
      val esquemaDestino = args(2)
      val tablaBase = args(3)
      val tablaDestino = args(4)
      val ramo = args(5)

      val queryKcim06t = s"select distinct cdnumpol, inancaco, ctvrspol from $esquemaOrigen.$tablaOrigen where substr(cdprodte,1,1) = '$ramo'"
      val querygmm_elemento_poliza = s"$esquemaDestino.$tablaBase"

      val kcim06tDF = spark.sql(queryKcim06t)
      val gmm_elemento_polizaDF= spark.table(querygmm_elemento_poliza)

      // The left join keeps every source version; num_poliza stays null where the base table has
      // no row for that policy and version.
      val gmm_elementoDF = kcim06tDF.as("06t").join(gmm_elemento_polizaDF.as("gmm").select(col("num_poliza"),col("num_version")),
        col("06t.cdnumpol") === col("gmm.num_poliza")
          && col("06t.ctvrspol") === col("gmm.num_version"),"left")

      // Because the window is ordered, its frame ends at the current row, so last(..., true) gives
      // the latest matched version at or before it. For example, versions 1, 2 and 3 with only 1
      // and 3 in the base give 1 for the unmatched 2. An unmatched first version gets null.
      val gmm_elemento_lastDF = gmm_elementoDF.withColumn("version_correcta",
        last(col("num_version"),true)
          .over(Window.partitionBy(col("cdnumpol"))
          .orderBy(col("cdnumpol"), col("inancaco"), col("ctvrspol"))))
        .filter("num_poliza is null")
        .select(col("cdnumpol"),col("version_correcta"),col("ctvrspol"),col("num_poliza").as("num_poliza_alt"),col("num_version").as("num_version_alt"))

      // The inner join copies the template version's base row once for each missing version and
      // drops rows whose template is null. Spark's concat returns null if any input is null, so
      // idmd5 is then null.
      var gmm_elemento_rellenoDF = gmm_elemento_polizaDF.as("tabla_completa")
        .join(gmm_elemento_lastDF.as("versiones_correctas"),
          col("tabla_completa.num_poliza") === col("versiones_correctas.cdnumpol") &&
            col("tabla_completa.num_version") === col("versiones_correctas.version_correcta")
        ).drop("num_poliza_alt").drop("cdnumpol").drop("version_correcta").drop("num_version_alt")
        .drop("num_version")
        .withColumnRenamed("ctvrspol","num_version")
        .drop("idmd5").drop("fechaaud")
        .withColumn("idmd5",md5(concat(col("NUM_POLIZA"),col("NUM_VERSION"),col("CVE_PROD_TECNICO"),col("CVE_PROD_COMERCIAL"))))
        .withColumn("sistorig",lit("INFO"))
        .withColumn("fechaaud",current_timestamp())

      // Align the result with the base table's schema: cast existing columns, fill missing ones with null
      val tipoDato = gmm_elemento_polizaDF.schema.fields.map(
        campo => {

          if(gmm_elemento_rellenoDF.columns.contains(campo.name)){
            col(campo.name).cast(campo.dataType).alias(campo.name)
          } else {
            lit(null).cast(campo.dataType).alias(campo.name)
          }
        }
      )

      val gmm_elemento_poliza_rellenoDF = gmm_elemento_rellenoDF.select(tipoDato: _*)

      // Overwrite leaves only the filled-in rows in the destination table.
      gmm_elemento_poliza_rellenoDF.write.mode("overwrite").saveAsTable(s"$esquemaDestino.$tablaDestino")

    }catch{
      case unknown: Exception => println("Exception caught: " + unknown); throw unknown
    }

  }
}
