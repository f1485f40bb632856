import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

/*
Relleno de huecos de version para que todos los asegurados tengan las misma version y poder sacar la información correctamente en DC

EJECUTAR:

spark-submit --class ObjetosDC_Relleno <JAR> <ESQUEMA_BASE> <TABLA_KCIM06T> <ESQUEMA_DESTINO> <TABLA_GMM_ELEMENTO> <TABLA_DESTINO> <RAMO>

<ESQUEMA_BASE> = esquema en la cual se encuentra la tabla kcim06t.
<TABLA_KCIM06T> = nombre de la tabla de la kcim06t
<ESQUEMA_DESTINO> = esquema en la cual se encuentra la tabla gmm_elemento y donde se creara la tabla rellena.
<TABLA_GMM_ELEMENTO> = nombre de la tabla de salida de GMM Elemento
<TABLA_DESTINO> = nombre de la tabla que cogera los datos de la gmm_elemento y creara una tabla rellena en la misma BBDD que gmm_elemento.
<RAMO> = letra del ramo que se carga.
 */

object ObjetosDC_Relleno {
  def main(args: Array[String]): Unit = {
    println("Relleno de taller de producto para asegurados.")

    try {
      //Creamos la sesion de spark
      val spark: SparkSession = SparkSession.builder.appName("GMM_DLK_TallerProducto_Relleno_Objetos").enableHiveSupport.getOrCreate

      // asignamos a variables los argumentos ingresados
      val esquemaOrigen  = args(0)
      val tablaOrigen = args(1)
      val esquemaDestino = args(2)
      val tablaBase = args(3)
      val tablaDestino = args(4)
      val ramo = args(5)

      val queryKcim06t = s"select distinct cdnumpol, inancaco, ctvrspol from ${esquemaOrigen}.${tablaOrigen} where substr(cdprodte,1,1) = '${ramo}'"
      val querygmm_elemento = s"${esquemaDestino}.${tablaBase}"

      //Realizamos las consultas de gmm_elemento y KCIM
      val kcim06tDF: DataFrame = spark.sql(queryKcim06t)
      val gmm_elementoBaseDF: DataFrame = spark.table(querygmm_elemento)

      // The left join keeps every KCIM version of the policy, and versions with no gmm_elemento
      // rows get null num_poliza and num_version. The window then takes, per policy ordered by
      // inancaco and version, the last non-null version up to the current row, and only the gap
      // rows are kept. For example, KCIM versions 1, 2 and 3 with gmm rows for 1 and 3 give
      // version 2 the value 1. A gap before any existing version stays null and is dropped by the
      // inner join below.
      val gmm_elementoDF = kcim06tDF.as("06t")
        .join(gmm_elementoBaseDF.as("gmm").select(col("num_poliza"), col("num_version")), col("06t.cdnumpol") === col("gmm.num_poliza") && col("06t.ctvrspol") === col("gmm.num_version"), "left")

      //Cálculo de cual es la versión que tiene que ir informada y dataframe de equivalencias.
      val gmm_elemento_lastDF = gmm_elementoDF.withColumn("version_correcta", last(col("num_version"), ignoreNulls = true).over(Window.partitionBy(col("cdnumpol")).orderBy(col("cdnumpol"), col("inancaco"), col("ctvrspol")))).filter("num_poliza is null").select(col("cdnumpol"), col("version_correcta"), col("ctvrspol"), col("num_poliza").as("num_poliza_alt"), col("num_version").as("num_version_alt"))

      //Creación de DF con toda la información rellena de las versiones, se deja informado el numero de version modificado sobreescribiendo el campo num_version.
      var gmm_elemento_rellenoDF = gmm_elementoBaseDF.as("tabla_completa").join(gmm_elemento_lastDF.as("versiones_correctas"), col("tabla_completa.num_poliza") === col("versiones_correctas.cdnumpol") &&
        col("tabla_completa.num_version") === col("versiones_correctas.version_correcta")
        , "inner")
        .drop("num_poliza_alt").drop("cdnumpol").drop("version_correcta").drop("num_version_alt").drop("num_version").withColumnRenamed("ctvrspol", "num_version")
        .drop("idmd5").drop("fechaaud").withColumn("idmd5", md5(concat(col("NUM_POLIZA"), col("NUM_VERSION"), col("CVE_PROD_TECNICO"), col("CVE_PROD_COMERCIAL"), col("SEC_OBJETO"))))
        .withColumn("sistorig", lit("INFO")).withColumn("fechaaud", current_timestamp())

      //Se ordenan y tipan las columnas segun el esquema de gmm_elemento para que se carguen los datos en su columna correspondiente
      val tipoDatoPoliza = gmm_elementoBaseDF.schema.fields.map { campo =>
        // The result follows the base schema order because union matches columns by position. The
        // name check is exact and case-sensitive, so any base column not found becomes a typed
        // null.
        if (gmm_elemento_rellenoDF.columns.contains(campo.name)) {
          col(campo.name).cast(campo.dataType).alias(campo.name)
        } else {
          lit(null).cast(campo.dataType).alias(campo.name)
        }
      }

      val gmm_elemento_poliza_rellenoDF = gmm_elemento_rellenoDF.select(tipoDatoPoliza: _*)

      ////////////////////////////////////////////////////////////////////
      ///////////////////// OBJETOS //////////////////////////////////////
      ////////////////////////////////////////////////////////////////////

      val gmm_elemento_objetoDF = gmm_elementoBaseDF.as("gmm_elemento_objeto").union(gmm_elemento_poliza_rellenoDF)

      // The inner join keeps only versions present in the ramo-filtered KCIM query and adds
      // inancaco for ordering. Version rows filled in the first stage count as existing here.
      val gmm_elemento_objeto_inancacoDF = gmm_elemento_objetoDF.join(kcim06tDF.as("06t"), col("gmm_elemento_objeto.num_poliza") === col("06t.cdnumpol") && col("gmm_elemento_objeto.num_version") === col("06t.ctvrspol"))
        .select(col("gmm_elemento_objeto.num_poliza"), col("gmm_elemento_objeto.num_version"), col("06t.inancaco"), col("gmm_elemento_objeto.sec_objeto"))

      // Para cada poliza buscamos el identificador maximo del objeto
      val gmm_elemento_objeto_asegMaxDF = gmm_elemento_objeto_inancacoDF.withColumn("max_sec_objeto", max(col("sec_objeto")).over(Window.partitionBy("num_poliza")))

      // Se crea un array desde el 1 hasta el valor maximo del objeto.
      val seqObjetos = udf((objetos: Integer) => (1 to objetos).toArray)
      // Each version row expands to every object number from 1 to the policy's highest sec_objeto
      // across all versions, so a max of 3 gives 1, 2 and 3. A max below 1 yields no rows. An
      // object missing in a version then takes the last earlier version, by inancaco and version,
      // in which it existed. Objects never seen before that version are left unfilled.
      val gmm_elemento_objeto_secAsegDF = gmm_elemento_objeto_asegMaxDF.withColumn("lista_obj", seqObjetos(col("max_sec_objeto"))).withColumn("sec_objeto_explode",explode(col("lista_obj")))
        .select(col("num_poliza"), col("inancaco"), col("num_version"), col("sec_objeto_explode")).distinct()

      //Cálculo de cual es la versión que tiene que ir informada y dataframe de equivalencias.
      val gmm_elemento_objeto_huecosDF = gmm_elemento_objeto_secAsegDF.as("explode").join(
        gmm_elemento_objeto_inancacoDF.as("huecos"),
        col("explode.num_poliza") === col("huecos.num_poliza") && col("explode.num_version") === col("huecos.num_version") && col("explode.sec_objeto_explode") === col("huecos.sec_objeto"), "left")
        .select(col("explode.num_poliza").as("num_poliza_alt"), col("explode.inancaco"), col("explode.num_version").as("num_version_alt"), col("explode.sec_objeto_explode"), col("huecos.num_version").as("num_version_huecos"))
        .withColumn("version_correcta", last(col("num_version_huecos"), ignoreNulls = true).over(Window.partitionBy(col("num_poliza_alt"), col("explode.sec_objeto_explode")).orderBy(col("num_poliza_alt"), col("explode.sec_objeto_explode"), col("explode.inancaco"), col("num_version_alt")))).filter("num_version_huecos is null and version_correcta is not null")

      //Creación de DF con toda la información rellena de las versiones, se deja informado el numero de version modificado sobreescribiendo el campo num_version.
      var gmm_elemento_objeto_joinDF = gmm_elemento_objetoDF.as("tabla_completa").join(gmm_elemento_objeto_huecosDF.as("versiones_correctas"),
        col("tabla_completa.num_poliza") === col("versiones_correctas.num_poliza_alt") && col("tabla_completa.num_version") === col("versiones_correctas.version_correcta") && col("tabla_completa.sec_objeto") === col("versiones_correctas.sec_objeto_explode")
        , "inner").drop("num_poliza_alt").drop("inancaco").drop("version_correcta").drop("sec_objeto_explode").drop("num_version_huecos").drop("num_version").withColumnRenamed("num_version_alt", "num_version")
        .drop("idmd5").drop("fechaaud").withColumn("idmd5", md5(concat(col("NUM_POLIZA"), col("NUM_VERSION"), col("CVE_PROD_TECNICO"), col("CVE_PROD_COMERCIAL"), col("ID_OBJETO"), col("SEC_OBJETO"),col("ULT_SIT"), col("ES_OBJETO"))))
        .withColumn("sistorig", lit("INFO")).withColumn("fechaaud",current_timestamp())

      //Se ordenan y tipan las columnas segun el esquema de gmm_elemento para que se carguen los datos en su columna correspondiente
      val tipoDatoObjeto = gmm_elementoBaseDF.schema.fields.map { campo =>
        if (gmm_elemento_objeto_joinDF.columns.contains(campo.name)) {
          col(campo.name).cast(campo.dataType).alias(campo.name)
        } else {
          lit(null).cast(campo.dataType).alias(campo.name)
        }
      }

      // The output holds only filled rows, not the original gmm_elemento rows. Overwrite replaces
      // the whole destination table on each run.
      val gmm_elemento_objeto_rellenoDF = gmm_elemento_objeto_joinDF.select(tipoDatoObjeto: _*)

      ////////////////////////////////////////////////////////////////////
      ///////////////////// Salida /////////////////////////////////////
      ////////////////////////////////////////////////////////////////////

      val gmm_elemento_finalDF = gmm_elemento_poliza_rellenoDF.union(gmm_elemento_objeto_rellenoDF)

      //Guardamos la tabla en formato tabla.
      // Se cargan solo los datos de objeto (ES_OBJETO = 'V').
      gmm_elemento_finalDF.filter("es_objeto = 'V'").write.mode("overwrite")
        .saveAsTable(s"${esquemaDestino}.${tablaDestino}")
    }
    catch {
      // Any exception, including too few arguments, is printed and thrown again, so the job fails.
      case e: Exception =>
        println(s"Exception caught: $e")
        throw e
    }
  }
}
